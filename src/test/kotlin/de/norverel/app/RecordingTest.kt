/*
 * Exercises stage recording end to end. Button taps or direct service intents start, pause, resume
 * and stop TrackingService, ServiceHost delivers those intents, and feedFix pushes GPS fixes
 * through the LocationManager shadow. Assertions read the session from StageSessionStore and the
 * stage, point and photo rows from the database. They also inspect the foreground notification,
 * the live screen's texts and map sources, and the camera request. The shared geocoder shadow sets
 * the place names that stage titles are built from, and location permissions are granted before
 * each test.
 */
package de.norverel.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.norverel.data.db.PhotoEntity
import de.norverel.data.db.TrackPointEntity
import de.norverel.domain.StageStatus
import de.norverel.tracking.StageSessionStore
import de.norverel.tracking.TrackingService
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordingTest : AppTest() {
    private val host = ServiceHost(app)
    /**
     * This is read anew on each use, so after a second start it names the newer stage.
     */
    private val stageId get() = StageSessionStore.session.value.stageId

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Starting takes two taps, and then the queued service intent is delivered.
     */
    private fun startRecording() {
        click("Starte Etappe")
        click("Etappe starten")
        host.deliver()
        // A real first fix comes after the service has written the stage row (TrackingService inserts the row
        // and titles it at the first fix in separate IO coroutines).
        waitFor { stage(stageId) != null }
    }

    /**
     * Takes the first emission only, a snapshot of the points stored at that moment.
     */
    private fun points() = io { db.trackPointDao().observeTrackPoints(stageId).first() }

    @Test
    fun recordsAStage() {
        // Every lookup answers Flensburg, so after the first fix the title holds only the start
        // name.
        SharedGeocoderShadow.place = { _, _ -> "Flensburg" }
        startRecording()
        assertEquals(StageStatus.RECORDING, StageSessionStore.session.value.status)
        assertTrue(shadowOf(host.service).lastForegroundNotification != null)

        feedFix(54.7800, 9.4300)
        feedFix(54.7810, 9.4300)
        waitFor { points().size == 2 && io { db.stageDao().getById(stageId) }?.title == "Flensburg → …" }
        val stage = io { db.stageDao().getById(stageId) }!!
        // The two fixes are 0.001 degrees of latitude apart, about 111.2 m.
        assertEquals(111.2, stage.distanceMeters, 0.1)
    }

    @Test
    fun pausedStoresNothingUntilResumed() {
        startRecording()
        val id = stageId
        feedFix(54.7800, 9.4300)
        waitFor { points().size == 1 }
        click("Pausieren")
        // The tap only queues an intent, so deliver hands it to the service before the state is
        // checked.
        host.deliver()
        assertEquals(StageStatus.PAUSED, StageSessionStore.session.value.status)
        val text = shadowOf(host.service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)
        assertEquals("Etappe pausiert", text)
        // This fix arrives while paused and must not be stored, so only the first and third
        // latitudes remain.
        feedFix(54.7810, 9.4300)
        click("Fortsetzen")
        host.deliver()
        feedFix(54.7820, 9.4300)
        waitFor { points().size == 2 }
        assertEquals(id, stageId)
        assertEquals(listOf(54.7800, 54.7820), points().map { it.lat })
    }

    @Test
    fun endingTitlesTheStageAndOpensTheList() {
        // Fixes south of 54.79 resolve to Flensburg and the one at 54.80 resolves to Schleswig, so
        // the final title joins both names.
        SharedGeocoderShadow.place = { lat, _ -> if (lat < 54.79) "Flensburg" else "Schleswig" }
        startRecording()
        val id = stageId
        feedFix(54.7800, 9.4300)
        waitFor { io { db.stageDao().getById(id) }?.title == "Flensburg → …" }
        feedFix(54.8000, 9.4300)
        click("Etappe beenden")
        host.deliver()
        waitFor { io { db.stageDao().getById(id) }?.endedAtEpochMs != null }
        val stage = io { db.stageDao().getById(id) }!!
        assertEquals("Flensburg → Schleswig", stage.title)
        assertEquals(0, stage.uploadState)
        // Once the session is back to IDLE after recording, the live route navigates to the stage
        // list.
        waitFor { count("Etappen") == 1 }
    }

    @Test
    fun liveScreenShowsStatsAndMap() {
        startRecording()
        // Three fixes, each 3 m higher than the one before, at 3 m vertical accuracy and speeds of
        // 4, 5 and 5 m/s.
        feedFix(54.7800, 9.4300, altitude = 100.0, verticalAccuracy = 3f, speed = 4f)
        feedFix(54.7810, 9.4300, altitude = 103.0, verticalAccuracy = 3f, speed = 5f)
        feedFix(54.7820, 9.4300, altitude = 106.0, verticalAccuracy = 3f, speed = 5f)
        // Two steps of about 111.2 m give 0.22 km, and 18.0 equals the last speed of 5 m/s times
        // 3.6.
        waitFor { count("0.22") == 1 }
        listOf("18.0", "103", "↑ 3 m   ↓ 0 m").forEach { compose.onNodeWithText(it).assertExists() }

        // The route line holds every stored fix, and the last-point marker and the camera both sit
        // on the latest fix.
        val map = map()
        val style = map.style!!
        val route = style.getSourceAs<GeoJsonSource>("route-source")!!.featureCollection.features()!!.single()
        assertEquals(3, (route.geometry() as LineString).coordinates().size)
        val last = style.getSourceAs<GeoJsonSource>("last-point-source")!!.featureCollection.features()!!.single()
        assertEquals(54.7820, (last.geometry() as Point).latitude(), 1e-9)
        assertEquals(LatLng(54.7820, 9.4300), map.cameraPosition.target)
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    /**
     * Taps the camera button and takes the launched capture request and its output URI. It writes
     * three bytes there only for RESULT_OK, then hands the result back to the activity.
     */
    private fun takePhoto(result: Int): Uri {
        compose.onNodeWithContentDescription("Foto aufnehmen").performClick()
        compose.waitForIdle()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        if (result == Activity.RESULT_OK) app.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(compose.activity).receiveResult(request.intent, result, Intent())
        compose.waitForIdle()
        return uri
    }

    @Test
    fun photoIsStoredAtTheLastPoint() {
        startRecording()
        feedFix(54.7800, 9.4300)
        waitFor { points().size == 1 }
        compose.waitForIdle()
        val uri = takePhoto(Activity.RESULT_OK)
        waitFor { io { db.photoDao().getForStage(stageId) }.size == 1 }
        val photo = io { db.photoDao().getForStage(stageId) }.single()
        val point = points().single()
        assertEquals(uri.toString(), photo.imageUri)
        // The photo takes its position and time from the last stored track point, which here is
        // the only one.
        assertEquals(listOf(point.lat, point.lon, point.timestampEpochMs), listOf(photo.lat, photo.lon, photo.timestampEpochMs))
        // The image file sits in the stage's own folder and holds the three bytes written by
        // takePhoto.
        assertTrue(File(app.filesDir, "images/$stageId").listFiles()!!.single().length() == 3L)

        // A cancelled capture adds no row.
        takePhoto(Activity.RESULT_CANCELED)
        assertEquals(1, io { db.photoDao().getForStage(stageId) }.size)
    }

    /**
     * Sends an action straight to TrackingService without the UI. A start also waits for the new
     * stage row.
     */
    private fun command(action: String) {
        app.startService(Intent(app, TrackingService::class.java).setAction(action))
        host.deliver()
        if (action == TrackingService.ACTION_START_STAGE) waitFor { stage(stageId) != null }
    }

    private fun stage(id: String) = io { db.stageDao().getById(id) }

    @Test
    fun inaccurateFixesAreDroppedAndJumpsLeftOutOfTheDistance() {
        command(TrackingService.ACTION_START_STAGE)
        val id = stageId
        feedFix(54.7800, 9.4300)
        // A fix at 60 m accuracy is dropped, while the later one at 50 m is kept.
        feedFix(54.7805, 9.4300, accuracy = 60f)
        feedFix(54.7900, 9.4300)
        feedFix(54.7910, 9.4300, accuracy = 50f)
        // Only the last step of about 111.2 m counts. The jump of 0.01 degrees, about 1.1 km
        // between stored fixes 20 s apart, is stored as a point but left out of the distance.
        waitFor { points().size == 3 && Math.abs((stage(id)?.distanceMeters ?: 0.0) - 111.2) < 0.1 }
        assertEquals(listOf(54.7800, 54.7900, 54.7910), points().map { it.lat })
    }

    @Test
    fun titleFallsBackToTheNameThatExists() {
        // Each case pairs a geocoder with the title expected after stopping: only the start name,
        // only the end name, or plain Etappe when neither resolves.
        val cases = listOf<Pair<(Double, Double) -> String?, String>>(
            { lat: Double, _: Double -> if (lat < 54.79) "Flensburg" else null } to "Flensburg",
            { lat: Double, _: Double -> if (lat < 54.79) null else "Schleswig" } to "Schleswig",
            { _: Double, _: Double -> null } to "Etappe",
        )
        for ((place, title) in cases) {
            SharedGeocoderShadow.place = place
            command(TrackingService.ACTION_START_STAGE)
            val id = stageId
            feedFix(54.7800, 9.4300)
            // The interim title must end in the placeholder arrow in every case, even when the
            // start name did not resolve.
            waitFor { stage(id)?.title?.endsWith("→ …") == true }
            feedFix(54.8000, 9.4300)
            command(TrackingService.ACTION_STOP_STAGE)
            waitFor { stage(id)?.endedAtEpochMs != null }
            assertEquals(title, stage(id)!!.title)
        }
    }

    @Test
    fun stopDuringTheStartLookupKeepsTheFinalTitle() {
        val lookup = CountDownLatch(1)
        // The start lookup blocks on the latch, so the end lookup and the stop both run before the
        // start name is known.
        SharedGeocoderShadow.place = { lat, _ -> if (lat < 54.79) "Flensburg".also { lookup.await() } else "Schleswig" }
        command(TrackingService.ACTION_START_STAGE)
        val id = stageId
        feedFix(54.7800, 9.4300)
        feedFix(54.8000, 9.4300)
        command(TrackingService.ACTION_STOP_STAGE)
        lookup.countDown()
        // The final title must still include the start name that arrived after the stop.
        waitFor { stage(id)?.endedAtEpochMs != null && stage(id)!!.title == "Flensburg → Schleswig" }
    }

    @Test
    fun secondStartLeavesTheFirstStage() {
        command(TrackingService.ACTION_START_STAGE)
        val first = stageId
        // A second start while recording opens a new stage, and later fixes go only to that stage.
        command(TrackingService.ACTION_START_STAGE)
        feedFix(54.7800, 9.4300)
        feedFix(54.7810, 9.4300)
        waitFor { points().size == 2 && Math.abs((stage(stageId)?.distanceMeters ?: 0.0) - 111.2) < 0.1 }
        assertTrue(io { db.trackPointDao().observeTrackPoints(first).first() }.isEmpty())
    }

    @Test
    fun stopWithoutAStageWritesNothing() {
        // With no stage in progress, stopping the session store returns null.
        assertNull(StageSessionStore.stopStage())
        command(TrackingService.ACTION_STOP_STAGE)
        assertEquals(StageStatus.IDLE, StageSessionStore.session.value.status)
        assertTrue(io { db.stageDao().observeAllStages().first() }.isEmpty())
    }

    @Test
    fun elevationStatsUseTheMedianDeadbandAndAccuracyFilter() {
        // The list holds a reading without vertical accuracy, three 300 m readings at 20 m
        // accuracy, one reading without altitude and a single 150 m spike.
        val altitudes = listOf(
            100.0 to 3f, 101.0 to 3f, 101.0 to null, 300.0 to 20f, 300.0 to 20f, 300.0 to 20f, null to 3f,
            102.0 to 3f, 102.0 to 3f, 150.0 to 3f, 102.0 to 3f, 97.0 to 3f, 97.0 to 3f, 97.0 to 3f,
        )
        val points = altitudes.map { (alt, acc) -> TrackPointEntity(0, "s", 0.0, 0.0, 0, 5f, null, alt, acc) }
        assertEquals(ElevationStats(97.0, 2.0, 5.0), computeElevationStats(points))
        // With only the 20 m readings left, no point passes, and the result is null with two
        // zeros.
        assertEquals(ElevationStats(null, 0.0, 0.0), computeElevationStats(points.filter { it.altitudeM == 300.0 }))
    }
}

/*
 * Checks the stage list and the stage detail screen using rows written straight into the database,
 * with no recording involved. Dates are formatted in UTC so that the expected strings hold. The
 * detail tests read the map's GeoJSON sources and open the photo view by tapping the marker at its
 * projected screen position.
 */
package de.norverel.app

import android.view.MotionEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.exifinterface.media.ExifInterface
import de.norverel.data.db.PhotoEntity
import de.norverel.data.db.StageEntity
import de.norverel.data.db.TrackPointEntity
import java.awt.image.BufferedImage
import java.io.File
import java.util.TimeZone
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.annotation.GraphicsMode

/** Native graphics: photos are really decoded (legacy graphics would make a picture of anything). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StagesTest : AppTest() {
    private val start = 1_700_000_000_000L // 14.11.2023 22:13:20 UTC

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    /**
     * The title is Etappe followed by the id, and a null end leaves the stage running.
     */
    private fun addStage(id: String, startedAt: Long, endedAt: Long?, meters: Double) =
        io { db.stageDao().insert(StageEntity(id, "Etappe $id", startedAt, endedAt, meters)) }

    /**
     * Placed one second after start, at the spot that tapPhotoMarker taps.
     */
    private fun addPhoto(stageId: String, imageUri: String) =
        io { db.photoDao().insert(PhotoEntity(0, stageId, imageUri, start + 1000, 54.7805, 9.43)) }

    /** A landscape JPEG (360 x 120) whose EXIF says it is to be turned by 90 degrees. */
    private fun rotatedPhotoUri(): String {
        // The folder must exist before ImageIO writes the file, and contentUri then serves it
        // through the app's FileProvider.
        val file = File(app.filesDir, "images/a/photo.jpg").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(360, 120, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        return contentUri(file)
    }

    /**
     * Waits for the row with this date, opens it, then waits for the detail screen's status word.
     */
    private fun openStage(date: String) {
        click("Alte Etappen ansehen")
        waitFor { count(date) > 0 }
        click(date)
        waitFor { compose.onAllNodes(hasText("beendet") or hasText("läuft")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Projects the photo's coordinates to a screen point and sends a down and an up touch there,
     * which the map takes as a tap.
     */
    private fun tapPhotoMarker() {
        val view = findView<MapView>()!!
        val at = map().projection.toScreenLocation(LatLng(54.7805, 9.43))
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at.x, at.y, 0))
        }
        compose.waitForIdle()
    }

    @Test
    fun stageListShowsStagesNewestFirst() {
        click("Alte Etappen ansehen")
        // With no stages, the list shows the empty notice and, with no login, the upload hint.
        compose.onNodeWithText("Noch keine Etappen.").assertExists()
        compose.onNodeWithText("Nicht eingeloggt – bitte erst einloggen, um hochzuladen.").assertExists()
        addStage("a", start, start + 3_600_000, 12345.0)
        // Stage b starts a day later and is still running, so it is listed first. 500 m shows as
        // 0.50 km and 12345 m as 12.35 km.
        addStage("b", start + 86_400_000, null, 500.0)
        waitFor { count("Distanz:", substring = true) == 2 }
        val texts = compose.onAllNodes(hasText("Distanz:", substring = true))
            .fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("15.11.2023 22:13, Distanz: 0.50 km", "14.11.2023 22:13, Distanz: 12.35 km"), texts)
        // Starting from the list leads to a screen that offers the stop button.
        click("Etappe starten")
        compose.onNodeWithText("Etappe beenden").assertExists()
    }

    @Test
    fun stageDetailShowsStatsMapAndUprightPhoto() {
        addStage("a", start, start + 3_725_000, 12345.0)
        listOf(54.78, 54.781).forEachIndexed { i, lat ->
            io { db.trackPointDao().insert(TrackPointEntity(0, "a", lat, 9.43, start + i * 1000L, 5f, null, null, null)) }
        }
        addPhoto("a", rotatedPhotoUri())
        openStage("14.11.2023 22:13")
        // 3_725_000 ms is 3725 s, shown as 1:02:05. 12345 m over 3725 s, times 3.6, is about 11.93
        // km/h, shown as 11.9.
        listOf("beendet", "Distanz: 12.35 km", "Dauer: 1:02:05", "Ø Speed: 11.9 km/h").forEach { compose.onNodeWithText(it).assertExists() }

        val style = map().style!!
        assertEquals(2, style.getSourceAs<GeoJsonSource>("route-source")!!.featureCollection.features()!!.single()
            .let { (it.geometry() as org.maplibre.geojson.LineString).coordinates().size })
        assertEquals(1, style.getSourceAs<GeoJsonSource>("photo-source")!!.featureCollection.features()!!.size)

        tapPhotoMarker()
        val bounds = compose.onNodeWithContentDescription("Foto").fetchSemanticsNode().boundsInRoot
        // The 360 by 120 image, turned by its EXIF tag, must appear taller than wide.
        assertTrue("photo shown upright (portrait)", bounds.height > bounds.width)
        click("Schließen")
        compose.onNodeWithContentDescription("Foto").assertDoesNotExist()
        // Back leaves the detail screen for the stage list.
        click("Zurück")
        compose.onNodeWithText("Alte Etappen ansehen").assertDoesNotExist()
        compose.onNodeWithText("Etappen").assertExists()
    }

    @Test
    fun runningStageCountsUpToNowAndUnreadablePhotoIsReported() {
        val now = System.currentTimeMillis()
        addStage("r", now - 125_000, null, 0.0)
        // The photo points at a file that was never written.
        addPhoto("r", contentUri(File(app.filesDir, "images/r/gone.jpg")))
        openStage(java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(now - 125_000))
        // Started 125 s before now, the running stage shows at least 2:05, which the 2:0 prefix
        // matches. With 0 m the average is 0.0 km/h.
        listOf("läuft", "Dauer: 2:0", "Ø Speed: 0.0 km/h").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        tapPhotoMarker()
        compose.onNodeWithText("Foto konnte nicht geladen werden.").assertExists()
    }
}

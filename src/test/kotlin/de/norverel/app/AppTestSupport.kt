package de.norverel.app

import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import de.norverel.data.db.NorverelDatabase
import de.norverel.stubs.AndroidKeyStoreStub
import de.norverel.tracking.StageSessionStore
import de.norverel.tracking.TrackingService
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

val app: NorverelApp get() = ApplicationProvider.getApplicationContext()
val db: NorverelDatabase get() = NorverelDatabase.get(app)

/** Forgets the database singleton, so that the next use opens the file of the current test's data folder. */
fun NorverelDatabase_reset() = NorverelDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

fun contentUri(file: File): String = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file).toString()

fun <T> io(block: suspend () -> T): T = runBlocking { block() }

/** Every Geocoder answers from [place] (Robolectric's own shadow answers only on the instance it was set on). */
@Implements(Geocoder::class)
class SharedGeocoderShadow {
    companion object {
        var place: (Double, Double) -> String? = { _, _ -> null }
    }

    @Implementation
    protected fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
        listOfNotNull(place(lat, lon)?.let { name -> Address(Locale.GERMANY).apply { locality = name } })
}

/** MainActivity started as the app starts, after the app's singletons are reset and the key store stand-in is installed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SharedGeocoderShadow::class])
abstract class AppTest {
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        override fun before() {
            // Statics outlive a test in Robolectric's sandbox, but each test has its own data folder.
            NorverelDatabase_reset()
            listOf("sDefaultInstance", "sDelegatedInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            StageSessionStore.resetToIdle()
            SharedGeocoderShadow.place = { _, _ -> null }
            AndroidKeyStoreStub.install()
            Class.forName("de.norverel.data.auth.TokenStoreKt").getDeclaredField("dataStore\$delegate").apply { isAccessible = true }
                .get(null).let { d -> d.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(d, null) }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** How many nodes show [text] (as their whole text, or as a part of it). */
    fun count(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    /** The map that MapLibreTrackingMap drives on the current screen. */
    fun map(): MapLibreMap {
        var map: MapLibreMap? = null
        findView<MapView>()!!.getMapAsync { map = it }
        return map!!
    }

    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    inline fun <reified T : View> findView(): T? = allViews(compose.activity.window.decorView).filterIsInstance<T>().firstOrNull()

    fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
}

/** The host's part for TrackingService: hands each service intent the app started to one service, as Android would. */
class ServiceHost(private val app: Application) {
    private var controller: ServiceController<TrackingService>? = null
    private var startId = 0
    val service: TrackingService get() = controller!!.get()

    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val c = controller ?: Robolectric.buildService(TrackingService::class.java, intent).create().also { controller = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

private var clockMs = 1_750_000_000_000L

/** A GPS fix 10 s after the one before, fed through Android's LocationManager. */
fun feedFix(lat: Double, lon: Double, accuracy: Float = 5f, altitude: Double? = null, verticalAccuracy: Float? = null, speed: Float? = null) {
    clockMs += 10_000
    val loc = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        time = clockMs
        elapsedRealtimeNanos = clockMs * 1_000_000
        altitude?.let { this.altitude = it }
        verticalAccuracy?.let { verticalAccuracyMeters = it }
        speed?.let { this.speed = it }
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
    shadowOf(Looper.getMainLooper()).idle()
}

/*
 * Records a walking or driving stage as a foreground location service. Intents with start, pause,
 * resume and stop actions drive StageSessionStore and the fused location client. Each accepted fix
 * is stored as a track point, and the running distance is written to the stage row. The fields
 * lastLat, lastLon, totalDistanceM and startLookup are shared between location callbacks and stop
 * handling, and only a start resets them. The first accepted fix starts a reverse geocode that
 * writes a provisional title. Stop waits for that lookup, geocodes the last fix, and writes the
 * final title and end time.
 */
package de.norverel.tracking

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import de.norverel.data.db.StageEntity
import de.norverel.data.db.NorverelDatabase
import de.norverel.data.db.TrackPointEntity
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackingService : LifecycleService() {

    /**
     * The single registered location callback. It is null while paused or stopped, and it is
     * replaced on every start so that at most one is registered.
     */
    private var callback: LocationCallback? = null

    /**
     * Last accepted fix. It is the origin of the next distance step and the end point that stop
     * geocodes. It is null from start until the first accepted fix arrives.
     */
    private var lastLat: Double? = null
    private var lastLon: Double? = null
    /**
     * Sum of accepted steps in meters. Pause and resume keep it, so after a resume the first fix
     * is measured from the last position before the pause.
     */
    private var totalDistanceM: Double = 0.0

    private lateinit var fused: FusedLocationProviderClient

    // Scope für DB/IO
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // DB-Instanz für diesen Service
    private val db by lazy { NorverelDatabase.get(this) }

    /**
     * Pending start-place lookup. Null means no lookup has begun for this stage. Stop awaits it so
     * both titles are written in order.
     */
    private var startLookup: Deferred<String?>? = null

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannelIfNeeded()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_STAGE -> {
                val session = StageSessionStore.startNewStage()
                lastLat = null
                lastLon = null
                totalDistanceM = 0.0
                startLookup = null

                serviceScope.launch {
                    db.stageDao().insert(
                        StageEntity(
                            id = session.stageId,
                            title = session.title,
                            startedAtEpochMs = session.startedAtEpochMs ?: System.currentTimeMillis(),
                            endedAtEpochMs = null,
                            distanceMeters = 0.0
                        )
                    )
                }

                startTracking(session.stageId)
            }

            ACTION_PAUSE_STAGE -> {
                StageSessionStore.pauseStage()
                pauseTracking()
            }

            ACTION_RESUME_STAGE -> {
                // If the store returns no session to resume, nothing restarts.
                StageSessionStore.resumeStage()?.let { session ->
                    resumeTracking(session.stageId)
                }
            }

            ACTION_STOP_STAGE -> {
                val session = StageSessionStore.stopStage()
                if (session != null) {
                    // Captured on the main thread before launching, so the coroutine uses the
                    // position held at the moment of stop.
                    val endLat = lastLat
                    val endLon = lastLon
                    val startLookup = startLookup

                    serviceScope.launch {
                        // Waits for the start lookup, so its provisional title is written before the final one.
                        val startPlaceName = startLookup?.await()
                        val endPlace = if (endLat != null && endLon != null) {
                            resolvePlaceName(this@TrackingService, endLat, endLon)
                        } else null

                        // For example, a start place A and an end place B give "A → B". With only
                        // one of them that name is used alone, and with neither the title is
                        // "Etappe".
                        val newTitle = when {
                            !startPlaceName.isNullOrBlank() && !endPlace.isNullOrBlank() ->
                                "${startPlaceName} \u2192 ${endPlace}"
                            !startPlaceName.isNullOrBlank() -> startPlaceName
                            !endPlace.isNullOrBlank() -> endPlace
                            else -> "Etappe"
                        }

                        // Overwrites the provisional "… → …" title that the start lookup wrote.
                        db.stageDao().updateTitle(session.stageId, newTitle)

                        // Note: totalDistanceM speichert der Service periodisch.
                        db.stageDao().finishStage(
                            id = session.stageId,
                            endedAt = session.endedAtEpochMs ?: System.currentTimeMillis()
                        )
                    }
                }
                // Runs even when the store returned no session.
                stopTracking()
            }
        }
        // START_STICKY lets the system recreate the service with a null intent. A null action
        // matches no branch, so nothing happens.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun startTracking(stageId: String) {
        // Enters the foreground before requesting updates so that tracking continues in the
        // background.
        startForeground(NOTIF_ID, buildNotification("Etappe l\u00e4uft"))

        // Asks for a high-accuracy fix about every 5000 ms, delivered only after at least 10 m of
        // movement.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMinUpdateDistanceMeters(10f)
            .build()

        callback?.let { fused.removeLocationUpdates(it) }
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // A fix whose accuracy radius is over 50 m is dropped completely. It is not
                // geocoded, counted or stored, and it does not move lastLat.
                if (loc.accuracy > 50f) return

                val lat = loc.latitude
                val lon = loc.longitude

                // Einmalig: Start-Geocoding aus der ersten akzeptierten Location
                if (startLookup == null) {
                    // The lookup is stored as it starts, so fixes that arrive while geocoding runs
                    // cannot start a second one. It is only reset on START, so a resumed stage
                    // keeps its first start place.
                    startLookup = serviceScope.async {
                        val startOnlyTitle = resolvePlaceName(this@TrackingService, lat, lon)

                        // Sofort in DB "Startort → …" setzen (Ziel kommt beim Stop)
                        val title = when {
                            !startOnlyTitle.isNullOrBlank() -> "$startOnlyTitle \u2192 \u2026"
                            else -> "Etappe \u2192 \u2026"
                        }
                        db.stageDao().updateTitle(stageId, title)
                        startOnlyTitle
                    }
                }

                // Inkrementelle Distanz + DB-Updates
                val lat0 = lastLat
                val lon0 = lastLon
                if (lat0 != null && lon0 != null) {
                    val d = haversineMeters(lat0, lon0, lat, lon)
                    // A step of 200 m or more is treated as a jump and not added, yet the position
                    // still moves to the new point. For example, 0.0009° of latitude is about 100
                    // m and is added. A step of 0.003°, about 334 m, is skipped.
                    if (d < 200.0) {
                        totalDistanceM += d
                    }
                }
                lastLat = lat
                lastLon = lon

                val alt = if (loc.hasAltitude()) loc.altitude else null
                val altAcc = if (loc.hasVerticalAccuracy()) loc.verticalAccuracyMeters else null

                // totalDistanceM is read when the coroutine runs, so it may already include later
                // fixes.
                serviceScope.launch {
                    val speed = if (loc.hasSpeed()) loc.speed else null
                    db.trackPointDao().insert(
                        TrackPointEntity(
                            stageId = stageId,
                            lat = lat,
                            lon = lon,
                            timestampEpochMs = loc.time,
                            accuracyM = loc.accuracy,
                            speedMps = speed,
                            altitudeM = alt,
                            verticalAccuracyM = altAcc
                        )
                    )
                    db.stageDao().updateDistance(stageId, totalDistanceM)
                }
            }
        }

        try {
            // Callbacks arrive on the main looper. This is the same thread as onStartCommand, so
            // the fields above are updated from one thread.
            fused.requestLocationUpdates(req, callback!!, mainLooper)
        } catch (_: SecurityException) {
            // Without location permission the whole service shuts down instead of tracking.
            stopTracking()
        }
    }

    /**
     * Used by stop, by a denied permission and by onDestroy. It removes updates, drops the
     * notification and ends the service.
     */
    private fun stopTracking() {
        callback?.let { fused.removeLocationUpdates(it) }
        callback = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.d(TAG, "Tracking stopped")
    }

    // Einfache Distanzberechnung (Haversine)
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in meters. The result is the great-circle distance.
        val R = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // c is the central angle in radians. For example, 0.0009° of latitude gives c ≈ 1.571e-5,
        // and R·c ≈ 100 m.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    override fun onDestroy() {
        stopTracking()
        super.onDestroy()
    }

    private fun createChannelIfNeeded() {
        val nm = getSystemService(NotificationManager::class.java)
        // Low importance keeps the ongoing notification silent.
        val ch = NotificationChannel(CHANNEL_ID, "Tracking", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("norverel")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

    private fun pauseTracking() {
        callback?.let { fused.removeLocationUpdates(it) }
        callback = null
        // Stays in the foreground with a paused text while no location updates are requested.
        startForeground(NOTIF_ID, buildNotification("Etappe pausiert"))
        Log.d(TAG, "Tracking paused")
    }

    @SuppressLint("MissingPermission")
    private fun resumeTracking(stageId: String) {
        // Reuses the same stage id and keeps startLookup and the distance, so a resumed stage
        // keeps its first start place.
        startTracking(stageId)
        Log.d(TAG, "Tracking resumed")
    }

    companion object {
        const val ACTION_PAUSE_STAGE = "de.norverel.tracking.PAUSE_STAGE"
        const val ACTION_RESUME_STAGE = "de.norverel.tracking.RESUME_STAGE"
        private const val TAG = "TrackingService"
        const val ACTION_START_STAGE = "de.norverel.tracking.START_STAGE"
        const val ACTION_STOP_STAGE = "de.norverel.tracking.STOP_STAGE"
        private const val CHANNEL_ID = "tracking"
        private const val NOTIF_ID = 1001
    }

    //Helfer, um einen Ortsnamen zu holen
    private suspend fun resolvePlaceName(context: Context, lat: Double, lon: Double): String? =
        withContext(Dispatchers.IO) {
            try {
                // German locale, so place names come back in German.
                val geocoder = Geocoder(context, Locale.GERMANY)
                val list = geocoder.getFromLocation(lat, lon, 1)
                val addr = list?.firstOrNull() ?: return@withContext null
                // Priorisiere Stadt/Ort, fallback auf Landkreis/Region
                addr.locality ?: addr.subAdminArea ?: addr.adminArea
            } catch (_: Exception) {
                // Any geocoder failure yields null, and the title logic treats that like a blank
                // name.
                null
            }
        }
}

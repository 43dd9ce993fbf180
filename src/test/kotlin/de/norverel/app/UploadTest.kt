/*
 * Tests uploading a finished stage. Each seeds a stage with points and photos in the Room
 * database, logs in against BackendServer, and runs StageUploadWorker either through the stage
 * list and WorkManager or directly. It then compares what the server kept with the local markers
 * and state. A server starts with each test instance and stops after it, and the network is marked
 * validated before each test. Further tests cover multipart parts and migrating version 1 and 2
 * databases.
 */
package de.norverel.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import de.norverel.data.db.PhotoEntity
import de.norverel.data.db.StageEntity
import de.norverel.data.db.TrackPointEntity
import de.norverel.data.remote.dto.CreateStageRequest
import de.norverel.data.remote.dto.LoginRequest
import de.norverel.data.upload.MultipartUtil
import de.norverel.data.upload.StageUploadWorker
import de.norverel.data.upload.UploadScheduler
import de.norverel.stubs.BackendServer
import java.io.File
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class UploadTest : AppTest() {
    /**
     * JUnit builds a new instance per test, so each test gets its own server on the port of the
     * configured base URL. A URL without a port gives -1, which the socket address rejects.
     */
    private val backend = BackendServer(Uri.parse(app.getString(R.string.backend_base_url)).port, mapOf("alice" to "secret")).start()
    private val start = 1_700_000_000_000L

    /** The host's part: the device's network is up and validated, as WorkManager's network constraint reads it. */
    @Before
    fun networkUp() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * Stores a token that BackendServer issued, so later Bearer calls are accepted.
     */
    private fun login() = io { app.graph.tokenStore.setAccessToken(app.graph.remote.authApi.login(LoginRequest("alice", "secret")).accessToken) }

    private fun photoUri(name: String): String {
        // Each photo file holds the bytes 1, 2, 3, which the tests expect back on the server and
        // in multipart bodies.
        val file = File(app.filesDir, "images/s/$name").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        return contentUri(file)
    }

    /** A finished stage "s" with [points] points and one photo per entry of [photosUploaded]. */
    private fun finishedStage(points: Int, photosUploaded: List<Boolean>, serverId: String? = null, afterPoint: Int = 0) = io {
        db.stageDao().insert(StageEntity("s", "Flensburg → Schleswig", start, start + 3_600_000, 1234.5, serverId))
        // Point i has id i, lies i × 0.0001° north of 54.78 and comes i seconds after start, so
        // point 3 is at 54.7803 and start + 3000.
        for (i in 1..points) db.trackPointDao().insert(TrackPointEntity(i.toLong(), "s", 54.78 + i * 1e-4, 9.43, start + i * 1000L, 5f, 4f, 20.0, 3f))
        // Both markers start at afterPoint: with 5 points and afterPoint 2, only points 3 to 5 are
        // left to send.
        db.stageDao().setLastUploadedTrackPointId("s", afterPoint.toLong())
        db.stageDao().setLastUploadedTrackPointSeq("s", afterPoint)
        photosUploaded.forEachIndexed { i, up -> db.photoDao().insert(PhotoEntity(0, "s", photoUri("p$i.jpg"), start + 500, 54.78, 9.43, uploaded = up)) }
    }

    private fun runWorker(stageId: String = "s") = io {
        // Calls doWork directly, bypassing WorkManager's scheduling and constraints, and returns
        // its Result.
        TestListenableWorkerBuilder<StageUploadWorker>(app).setInputData(workDataOf(StageUploadWorker.KEY_STAGE_ID to stageId)).build().doWork()
    }

    private fun stage() = io { db.stageDao().getById("s") }!!

    @Test
    fun stageListUploadsFinishedStages() {
        login()
        finishedStage(1001, listOf(false))
        click("Alte Etappen ansehen")
        waitFor { count("Distanz:", substring = true) > 0 }
        click("Hochladen")
        // CoroutineWorker starts on the main thread: the main looper runs while the test waits.
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            // single() demands exactly one work under the stage's unique name, and the wait ends
            // once that work has succeeded.
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadScheduler.uniqueName("s")).get().single().state == WorkInfo.State.SUCCEEDED
        }

        val remote = backend.stages.values.single()
        assertEquals(listOf("s", "Flensburg → Schleswig", 1234.5), listOf("clientStageId", "title", "distanceMeters").map { remote.fields[it] })
        // The 1001 points arrive as 500 + 500 + 1 in three batch requests.
        assertEquals(listOf(500, 500, 1), remote.batchSizes)
        assertEquals((1..1001).toList(), remote.points.keys.toList())
        val photo = remote.photos.single()
        assertEquals(3, photo.bytes.size)
        // The photo taken at start + 500 comes back as that instant in ISO UTC with milliseconds,
        // and its position comes back as text fields.
        assertEquals(listOf("2023-11-14T22:13:20.500Z", "54.78", "9.43"), listOf("ts", "lat", "lon").map { photo.fields[it] })
        assertTrue(remote.finalized)
        // Success leaves uploadState 2, the server's id and the local data purged.
        with(stage()) { assertEquals(listOf(2, remote.id, true), listOf(uploadState, serverId, localDataPurged)) }
        assertTrue(io { db.trackPointDao().getBatch("s", 0, 10) + db.photoDao().getForStage("s") }.isEmpty())
    }

    @Test
    fun uploadGoesOnFromItsMarkersAndCreatesTheStageOnce() {
        login()
        // A stage created on the server beforehand gives a known serverId, which the worker must
        // reuse.
        val serverId = io { app.graph.remote.stagesApi.createStage(CreateStageRequest("s", "t", "a", "b", 0.0)).stageId }
        finishedStage(5, listOf(true, false), serverId, afterPoint = 2)
        assertEquals(Result.success(), runWorker())
        val remote = backend.stages.values.single()
        assertEquals(listOf(3, 4, 5), remote.points.keys.toList())
        assertEquals(1, remote.photos.size)
        // A second run must still leave exactly one stage on the server.
        assertEquals(Result.success(), runWorker())
        assertEquals(1, backend.stages.size)
    }

    @Test
    fun rejectedTokenResetsProgressOtherErrorsOnlyRetry() {
        io { app.graph.tokenStore.setAccessToken("not-issued") }
        finishedStage(3, listOf(true), afterPoint = 2)
        assertEquals(Result.retry(), runWorker())
        // The 401 for a token the server never issued resets the stage: state -1, both markers 0,
        // and the photo no longer counted as uploaded, so a later run resends everything.
        with(stage()) { assertEquals("-1 0 0", "$uploadState $lastUploadedTrackPointId $lastUploadedTrackPointSeq") }
        assertTrue(stage().lastUploadError!!.startsWith("HTTP 401"))
        assertEquals(listOf(false), io { db.photoDao().getForStage("s") }.map { it.uploaded })

        io { db.stageDao().setLastUploadedTrackPointSeq("s", 2) }
        // With the server down, the run fails without an HTTP answer. State -1 with seq still 2
        // shows that such errors keep progress.
        backend.stop()
        assertEquals(Result.retry(), runWorker())
        assertEquals(listOf(-1, 2), listOf(stage().uploadState, stage().lastUploadedTrackPointSeq))
    }

    @Test
    fun missingTokenOrStageFails() {
        finishedStage(1, emptyList())
        // Without a stored token, the worker fails for good instead of retrying.
        assertEquals(Result.failure(), runWorker())
        login()
        assertEquals(Result.failure(), runWorker("unknown"))
    }

    @Test
    fun multipartPartsFromContentFileAndPlainPaths() {
        val content = photoUri("x.jpg")
        val file = File(app.filesDir, "images/s/x.jpg")
        for ((uri, name) in listOf(content to "upload_", Uri.fromFile(file).toString() to "x.jpg", file.path to "x.jpg")) {
            val part = MultipartUtil.imagePartFromUri(app, uri)
            assertTrue(part.headers!!["Content-Disposition"]!!.contains("name=\"file\"; filename=\"$name"))
            assertEquals(listOf(1, 2, 3), Buffer().also { part.body.writeTo(it) }.readByteArray().map { it.toInt() })
        }
    }

    @Test
    fun olderDatabasesMigrateToVersion3() {
        for (version in 1..2) {
            NorverelDatabase_reset()
            val path = app.getDatabasePath("norverel.db").apply { parentFile!!.mkdirs(); delete() }
            SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
                val v2Column = if (version == 2) ", `lastUploadedTrackPointSeq` INTEGER NOT NULL DEFAULT 0" else ""
                old.execSQL("CREATE TABLE `stages` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `endedAtEpochMs` INTEGER, `distanceMeters` REAL NOT NULL, `serverId` TEXT, `uploadState` INTEGER NOT NULL, `lastUploadedTrackPointId` INTEGER NOT NULL, `finalizedOnServer` INTEGER NOT NULL, `lastUploadError` TEXT$v2Column, PRIMARY KEY(`id`))")
                old.execSQL("CREATE TABLE `track_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stageId` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `timestampEpochMs` INTEGER NOT NULL, `accuracyM` REAL NOT NULL, `speedMps` REAL, `altitudeM` REAL, `verticalAccuracyM` REAL)")
                old.execSQL("CREATE INDEX `index_track_points_stageId_timestampEpochMs` ON `track_points` (`stageId`, `timestampEpochMs`)")
                old.execSQL("CREATE TABLE `photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stageId` TEXT NOT NULL, `imageUri` TEXT NOT NULL, `timestampEpochMs` INTEGER NOT NULL, `lat` REAL, `lon` REAL, `note` TEXT, `uploaded` INTEGER NOT NULL)")
                old.insert("stages", null, ContentValues().apply {
                    put("id", "old"); put("title", "Alt"); put("startedAtEpochMs", start); put("distanceMeters", 42.0)
                    put("uploadState", 0); put("lastUploadedTrackPointId", 0); put("finalizedOnServer", 0)
                })
                // Room reads SQLite's user_version to choose which migrations to run.
                old.version = version
            }
            val migrated = io { db.stageDao().getById("old") }!!
            // Neither old schema has localDataPurged, so its false comes from the migration, and
            // seq is 0 whether it was added or already present.
            assertEquals(listOf("Alt", 42.0, 0, false), listOf(migrated.title, migrated.distanceMeters, migrated.lastUploadedTrackPointSeq, migrated.localDataPurged))
            db.close()
        }
    }
}

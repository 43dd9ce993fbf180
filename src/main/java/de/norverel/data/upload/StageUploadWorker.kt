/*
 * Runs as a WorkManager coroutine job that pushes one locally recorded stage to the server in a
 * fixed order. It creates the stage remotely if no server id is stored, sends track points in
 * batches of up to 500, uploads each pending photo as a multipart request, finalizes the stage and
 * then deletes the local points and photos. Progress markers are written to the stage and photo
 * rows after each step succeeds, so a retried run resumes after the last saved marker. A missing
 * stage id, app type, token or stage row ends in failure without retry, while any exception during
 * the upload steps records upload state -1 and requests a retry.
 */
package de.norverel.data.upload

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import de.norverel.app.NorverelApp
import de.norverel.data.db.NorverelDatabase
import de.norverel.data.remote.dto.CreateStageRequest
import de.norverel.data.remote.dto.TrackPointBatchRequest
import de.norverel.data.remote.dto.TrackPointDto

import java.time.Instant

import kotlinx.coroutines.flow.first

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException

/**
 * Uploads a stage to the server.
 * Keeps the local DB as the source of truth, tracks progress markers
 * (lastUploadedTrackPointId, serverId) and purges local data only after
 * the stage has been uploaded and finalized on the server.
 */
class StageUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        Log.d("StageUploadWorker", "doWork() started")

        // Without a stage id there is nothing to resume, so the job fails permanently instead of
        // retrying.
        val stageId = inputData.getString(KEY_STAGE_ID) ?: return Result.failure()
        val app = applicationContext as? NorverelApp ?: return Result.failure()
        val graph = app.graph

        val token = graph.tokenStore.accessToken.first()

        // A blank or missing token returns failure before setUploadState runs, so the stage's
        // stored upload state stays as it was.
        if (token.isNullOrBlank()) return Result.failure()

        val db = NorverelDatabase.get(applicationContext)
        val stageDao = db.stageDao()
        val trackPointDao = db.trackPointDao()
        val photoDao = db.photoDao()

        // This single snapshot of the stage is used for the whole run, including the serverId and
        // finalizedOnServer checks below.
        val stage = stageDao.getById(stageId) ?: return Result.failure()

        return try {
            // Mark as uploading
            stageDao.setUploadState(stageId, 1, err = null)

            // 1) Ensure stage on server
            val  serverId =  if (stage.serverId == null) {
                Log.d("StageUploadWorker", "Calling createStage for stageId=$stageId")
                Log.d("StageUploadWorker", "Token present=${token.isNotBlank()} len=${token.length}")
                val req = CreateStageRequest(
                    clientStageId = stageId,
                    title = stage.title,
                    startTime = Instant.ofEpochMilli(stage.startedAtEpochMs).toString(),
                    endTime = Instant.ofEpochMilli(stage.endedAtEpochMs!!).toString(),
                    distanceMeters = stage.distanceMeters
                )
                val resp = graph.remote.stagesApi.createStage(req)
                // The server id is stored before any track point is sent, so a retry after a later
                // failure skips createStage and reuses the same server stage.
                stageDao.setServerId(stageId, resp.stageId)
                resp.stageId
            } else {
                stage.serverId
            }

            // 2) Upload track points in batches after the last uploaded local id
            var lastId = stage.lastUploadedTrackPointId
            // Sequence numbers continue across runs. For example, with a stored seq of 1000 and a
            // batch of 500, the points get seq 1001 to 1500, and 1500 is then saved.
            var seq = stage.lastUploadedTrackPointSeq
            while (true) {
                Log.d("StageUploadWorker", "jetzt kommen die Trackpoints")
                // Batches are selected by local id greater than lastId, and an empty batch ends
                // the loop.
                val batch = trackPointDao.getBatch(stageId, afterId = lastId, limit = 500)
                if (batch.isEmpty()) break
                // Missing altitude and speed values are sent as 0.0.
                val points = batch.mapIndexed { i, e ->
                    TrackPointDto(
                        seq=seq+i+1,
                        ts = Instant.ofEpochMilli(e.timestampEpochMs).toString(),
                        lat = e.lat,
                        lon = e.lon,
                        altM = e.altitudeM ?: 0.0,
                        speedMps = e.speedMps?.toDouble() ?: 0.0,
                        accuracyM = e.accuracyM.toDouble()
                    )
                }
                graph.remote.stagesApi.uploadTrackPoints(serverId, TrackPointBatchRequest(points))
                // Persist progress marker to avoid re-upload after crash
                val newLast = batch.last().id
                // Increase seq because we recognize that it has been sent
                seq += batch.size
                // Both markers are written only after uploadTrackPoints returns, so a batch whose
                // request throws is fetched again on retry.
                stageDao.setLastUploadedTrackPointId(stageId, newLast)
                stageDao.setLastUploadedTrackPointSeq(stageId,seq)
                lastId = newLast
            }

            // 3) Upload photos (each as its own request)
                Log.d("StageUploadWorker", "Jetzt noch Fotos")
                val photos = photoDao.getNotUploaded(stageId)
                for (p in photos) {
                    val takenAt = Instant.ofEpochMilli(p.timestampEpochMs).toString()
                        .toRequestBody("text/plain".toMediaType())
                    // The latitude and longitude parts are null when the photo has no location.
                    val lat = p.lat?.let { it.toString().toRequestBody("text/plain".toMediaType()) }
                    val lon = p.lon?.let { it.toString().toRequestBody("text/plain".toMediaType()) }
                    val part = MultipartUtil.imagePartFromUri(applicationContext, p.imageUri)
                    graph.remote.stagesApi.uploadPhoto(serverId, part, takenAt, lat, lon)
                    // Each photo is marked right after its own request succeeds, so a failure
                    // partway through leaves only the remaining photos for the retry.
                    photoDao.markUploaded(p.id)
                }

                // 4) Finalize on server if not yet done
                if (!stage.finalizedOnServer) {
                    graph.remote.stagesApi.finalizeStage(serverId)
                }

                // 5) Mark uploaded and purge local data (track + photos)
                stageDao.markUploaded(stageId)
                // Local data is deleted only after every earlier step returned without throwing.
                trackPointDao.deleteForStage(stageId)
                photoDao.deleteForStage(stageId)
                stageDao.markLocalDataPurged(stageId, true)

            Result.success()
        } catch (e: HttpException) {
            // For 401, 403 and 404, the stage and photo upload progress is reset through the DAOs
            // before the error state is written.
            if (e.code() == 401 || e.code() == 403 || e.code() == 404) {
                stageDao.resetUploadForStage(stageId)
                photoDao.resetPhotosForStage(stageId)

            }
            val msg = "HTTP ${e.code()}: ${e.message()}"
            // Every HTTP error ends as state -1 (error) with a retry, including the reset codes.
            stageDao.setUploadState(stageId, -1, err = msg)
            Result.retry()
        } catch (e: Exception) {
            // Any other exception records its message and requests a retry, and all markers saved
            // before the failure stay in place.
            stageDao.setUploadState(stageId, -1, err = e.message)
            Result.retry()
        }
    }

    companion object {
        /**
         * The caller must put the local stage id under this key in the worker's input data.
         */
        const val KEY_STAGE_ID = "stageId"
    }
}

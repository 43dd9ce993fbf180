/*
 * Retrofit service for stages under v1/me: create one, upload track points in batches, attach
 * photos as multipart and finalize.
 */
package de.norverel.data.remote.api

import de.norverel.data.remote.dto.CreateStageRequest
import de.norverel.data.remote.dto.CreateStageResponse
import de.norverel.data.remote.dto.TrackPointBatchRequest
import de.norverel.data.remote.dto.TrackPointBatchResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface StagesApi {

    @POST("v1/me/stages")
    suspend fun createStage(@Body req: CreateStageRequest): CreateStageResponse

    @POST("v1/me/stages/{id}/finalize")
    suspend fun finalizeStage(@Path("id") stageId: String)

    /**
     * The colon is literal path text; only {id} is replaced with the URL-encoded stageId.
     */
    @POST("v1/me/stages/{id}/trackpoints:batch")
    suspend fun uploadTrackPoints(
        @Path("id") stageId: String,
        @Body req: TrackPointBatchRequest
    ): TrackPointBatchResponse

    data class PhotoUploadResponse(val id: String)

    /**
     * Multipart request: file is a prebuilt part carrying its own name and filename, ts is a form
     * field, and lat or lon left null are left out.
     */
    @Multipart
    @POST("v1/me/stages/{stageId}/photos")
    suspend fun uploadPhoto(
        @Path("stageId") stageId: String,
        @Part file: MultipartBody.Part,
        @Part("ts") ts: RequestBody,
        @Part("lat") lat: RequestBody? = null,
        @Part("lon") lon: RequestBody? = null
    ): PhotoUploadResponse
}

/*
 * Schedules a one-time background upload for one stage through WorkManager, passing the stage id
 * as input and running only with a connected network. Work is unique per stage id, so enqueuing
 * the same stage again replaces its existing work.
 */
package de.norverel.data.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object UploadScheduler {

    fun enqueueStageUpload(context: Context, stageId: String) {
        val request = OneTimeWorkRequestBuilder<StageUploadWorker>()
            .setInputData(workDataOf(StageUploadWorker.KEY_STAGE_ID to stageId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS) // ab 30s zurückziehen
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName(stageId),
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * The same id always yields the same name, so that stage's work can be found by it.
     */
    fun uniqueName(stageId: String) = "upload_stage_$stageId"
}

/*
 * Turns a push task into a WorkManager one-time job run by PushReadyWorker128, with one unique job
 * per task key. A process-wide mutex serialises enqueues, so the duplicate check, the 32-job cap
 * and the enqueue act as one step. When the cap is reached, the oldest pending job by its
 * creation-time tag is cancelled. If every unfinished job is running, enqueue fails with an
 * IOException.
 */
package ru.garsario.garsario.core.push

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class PushWorkScheduler128 @Inject constructor(@ApplicationContext private val context: Context) : PushWorkEnqueuer128 {
    override suspend fun enqueue(task: PushTask128): Unit = withContext(Dispatchers.IO) {
        queueLock.withLock {
            val manager = WorkManager.getInstance(context)
            val uniqueName = "heon-push128-" + task.key
            // Each WorkManager query blocks for up to 5 seconds, and Future.get throws a
            // TimeoutException if it runs longer.
            val unique = manager.getWorkInfosForUniqueWork(uniqueName).get(5, TimeUnit.SECONDS)
            // An unfinished job for the same key means the task is already queued or running, so
            // the call returns without doing anything.
            if (unique.any { !it.state.isFinished }) return@withContext
            val all = manager.getWorkInfosByTag("heon-push128").get(5, TimeUnit.SECONDS).filter { !it.state.isFinished }
            if (all.size >= 32) {
                // Only jobs that are not running may be evicted. A job with no parsable time tag
                // sorts as 0, so it is cancelled first.
                val oldest = all.filterNot { it.state == WorkInfo.State.RUNNING }
                    .minByOrNull { info -> info.tags.firstOrNull { it.startsWith("heon-push128-at-") }?.removePrefix("heon-push128-at-")?.toLongOrNull() ?: 0L }
                    ?: throw IOException("push128_queue_busy")
                manager.cancelWorkById(oldest.id).result.get(5, TimeUnit.SECONDS)
            }
            var encoded = Json.encodeToString(PushTask128.serializer(), task)
            // If the payload is over 8192 bytes, it is encoded again without the inline message,
            // which presumably makes it smaller.
            if (encoded.toByteArray(Charsets.UTF_8).size > 8192 && task.inlineMessage128 != null) {
                encoded = Json.encodeToString(PushTask128.serializer(), task.copy(inlineMessage128 = null))
            }
            // If the payload is still too large, require throws an IllegalArgumentException.
            require(encoded.toByteArray(Charsets.UTF_8).size <= 8192)
            val request = OneTimeWorkRequest.Builder(PushReadyWorker128::class.java)
                .setInputData(Data.Builder().putString("task128", encoded).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .addTag("heon-push128").addTag("heon-push128-at-" + task.createdAt)
                .apply { if (Build.VERSION.SDK_INT >= 31) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
                .build()
            // KEEP leaves an existing unique job untouched. The earlier check already handles the
            // common duplicate case.
            manager.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, request).result.get(10, TimeUnit.SECONDS)
        }
    }
    /**
     * The companion holds the lock, so it is shared by every instance in the process.
     */
    private companion object { val queueLock: Mutex = Mutex() }
}

/*
 * Runs one deferred push task that was saved as JSON in the work input. It drops tasks that cannot
 * be decoded and tasks outside a 24-hour window. Each remaining task goes to
 * PushReadyCoordinator128, and WorkManager retries the work while resume returns false.
 */
package ru.garsario.garsario.core.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.serialization.json.Json

/**
 * Возобновляет отложенные push-задачи через `PushReadyCoordinator128`. При
 * неготовой сессии возвращает retry вместо success; устаревшие или
 * нечитаемые задачи завершаются failure.
 */
class PushReadyWorker128 @JvmOverloads constructor(
    context: Context,
    parameters: WorkerParameters,
    private val dependencies128: PushReadyCoordinator128? = null,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // The return inside the lambda leaves doWork at once. Any decoding exception is caught and
        // also ends in failure.
        val task = runCatching {
            val payload = inputData.getString("task128")
                ?: return Result.failure()
            Json.decodeFromString(PushTask128.serializer(), payload)
        }.getOrNull() ?: return Result.failure()
        // Задачи старше суток не возобновляются
        val age = System.currentTimeMillis() - task.createdAt
        // 86_400_000 ms is 24 hours, so a task 25 hours old fails. A negative age, where createdAt
        // is later than the current clock, fails too.
        if (age < 0 || age > 86_400_000L) return Result.failure()
        // A coordinator passed to the constructor is used first; otherwise it comes from the Hilt
        // singleton graph.
        val coordinator = dependencies128 ?: EntryPointAccessors.fromApplication(
            applicationContext, Dependencies::class.java,
        ).pushReady128()
        return if (coordinator.resume(task)) Result.success() else Result.retry()
    }

    /** Hilt entry point для реального coordinator. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun pushReady128(): PushReadyCoordinator128
    }
}

/*
 * Declares the suspending contract for handing a push task to background work.
 */
package ru.garsario.garsario.core.push

interface PushWorkEnqueuer128 {
    suspend fun enqueue(task: PushTask128)
}

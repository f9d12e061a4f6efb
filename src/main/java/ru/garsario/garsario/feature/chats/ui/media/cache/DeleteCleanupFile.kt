/*
 * Wraps deletion of one file as a suspend function of a coroutine scope.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class DeleteCleanupFile(
    private val cleanup: File,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Result is the success flag of File.delete.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = cleanup.delete()
}

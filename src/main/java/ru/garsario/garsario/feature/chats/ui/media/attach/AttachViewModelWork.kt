package ru.garsario.garsario.feature.chats.ui.media.attach

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.garsario.garsario.feature.chats.ui.media.MediaTexts

// Runs the block, reports read failures and always releases the busy counter.
private suspend fun AttachViewModel.runWork(block: suspend () -> Unit) {
    try {
        block()
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so a cancelled job is never reported as a failed file read.
        throw exception
    } catch (_: Exception) {
        snack(MediaTexts.error("не удалось прочитать файл"))
    } finally {
        _busy.update { it - 1 }
    }
}

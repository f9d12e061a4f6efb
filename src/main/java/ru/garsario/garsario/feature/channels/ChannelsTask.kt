/*
 * Runs a channel operation with shared error handling: failures become a user-facing error
 * message, and the loading flag is cleared in every case.
 */
package ru.garsario.garsario.feature.channels

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import retrofit2.HttpException

import ru.garsario.garsario.core.api.ApiErrors

    /** Общий каркас: флаг загрузки, единообразная обработка ошибок. */
    internal suspend fun ChannelsViewModel.runChannelTask(block: suspend () -> Unit) =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of showing up as an error.
            throw e
        } catch (e: Exception) {
            // Доступ к каналу потерян: сбрасываем выбранный канал и его данные
            if (e is HttpException && e.code() in setOf(401, 403, 404)) {
                // Drops the cached headers for the lost channel before its state is reset.
                mutable.value.channel?.id?.let { headers.remove(it) }
                mutable.update {
                    it.copy(
                        channel = null,
                        selectedPost = null,
                        posts = emptyList(),
                        members = emptyList(),
                        lastError = null,
                    )
                }
            }
            mutable.update { it.copy(error = ApiErrors.message(e)) }
        } finally {
            mutable.update { it.copy(isLoading = false) }
        }

package ru.garsario.garsario.feature.chats.ui.chat

import java.io.IOException
import retrofit2.HttpException

/** Retryable history failures only: I/O errors, HTTP 408 and HTTP 5xx. */
internal fun retryableHistoryFailure116(error: Throwable): Boolean = when (error) {
    is IOException -> true
    is HttpException -> error.code() == 408 || error.code() in 500..599
    else -> false
}

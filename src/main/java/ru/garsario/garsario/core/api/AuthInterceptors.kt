package ru.garsario.garsario.core.api

import okhttp3.Response

/** Cap on an error body read ahead of the downstream caller. */
private const val MAX_ERROR_BODY = 16 * 1024L

/**
 * Non-throwing peek of an error body for the enforcement classifiers. Any failure yields
 * null, which means no classification; the response itself is left untouched.
 */
fun Response.peekErrorBody(): String? =
    try {
        // Only the first 16 KiB are buffered, so longer bodies are classified on that prefix
        // alone.
        peekBody(MAX_ERROR_BODY).string()
    } catch (_: Throwable) {
        null
    }

/** Header marking a request that opts out of the app's authorization. */
const val NO_AUTH_HEADER_NAME = "X-Xion-No-Auth"
const val NO_AUTH = "$NO_AUTH_HEADER_NAME: 1"

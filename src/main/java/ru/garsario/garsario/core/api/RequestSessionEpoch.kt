package ru.garsario.garsario.core.api

/**
 * The session epoch a request belongs to, attached as a request tag (Retrofit `@Tag`, keyed by
 * this type) and never sent to the server. [AuthHeaderInterceptor] refuses to send a tagged
 * request once the stored session has moved to another epoch, so a request started for one
 * account never goes out with the next account's token.
 */
data class RequestSessionEpoch(val value: Long)

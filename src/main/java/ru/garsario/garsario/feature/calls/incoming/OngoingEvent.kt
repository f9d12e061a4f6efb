/*
 * Immutable record of an ongoing call; only callerAvatarUrl has a default, null.
 */
package ru.garsario.garsario.feature.calls.incoming

data class OngoingEvent(
    val chatId: String,
    val by: String?,
    val callerName: String,
    val video: Boolean,
    val callId: String,
    val waiting: Boolean,
    val callerAvatarUrl: String? = null,
)

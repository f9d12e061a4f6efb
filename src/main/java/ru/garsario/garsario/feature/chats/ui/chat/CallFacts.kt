package ru.garsario.garsario.feature.chats.ui.chat

/** Facts of a call record: whether it was missed, whether it was video, and its duration in seconds. */
data class CallFacts(val missed: Boolean, val video: Boolean, val durationSec: Int)

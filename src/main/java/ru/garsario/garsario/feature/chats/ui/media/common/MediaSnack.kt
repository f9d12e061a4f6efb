package ru.garsario.garsario.feature.chats.ui.media.common

// A snackbar message with an optional action.
data class MediaSnack(
    val id: Long,
    val text: String,
    val actionLabel: String?,
    val onAction: (() -> Unit)?,
)

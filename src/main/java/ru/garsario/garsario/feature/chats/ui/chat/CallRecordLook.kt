package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** Visual presentation of a call record. */
data class CallRecordLook(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val alert: Boolean,
)

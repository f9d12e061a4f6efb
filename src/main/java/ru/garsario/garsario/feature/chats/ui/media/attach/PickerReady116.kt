/*
 * Pairs a prepared attachment with the lease that controls its files.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import ru.garsario.garsario.feature.chats.data.Attachment

data class PickerReady116(
    val attachment: Attachment,
    val lease: PickerFileLease116,
)

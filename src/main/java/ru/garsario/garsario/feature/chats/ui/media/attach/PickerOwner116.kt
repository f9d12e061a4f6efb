/*
 * Identifies a picker owner by account id and epoch; equality compares both.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

data class PickerOwner116(
    val accountId: String,
    val epoch: Long,
)

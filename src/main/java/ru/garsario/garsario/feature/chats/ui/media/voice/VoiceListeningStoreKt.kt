@file:JvmName("VoiceListeningStoreKt")

package ru.garsario.garsario.feature.chats.ui.media.voice

fun voiceListenedForUser(
    mine: Boolean,
    senderId: String,
    userId: String?,
    receipts: List<String>,
    personal: Boolean,
): Boolean = if (mine) {
    // An own message counts as listened once anyone other than the sender has a receipt.
    receipts.any { it != senderId }
} else {
    // For someone else's message, either a local personal mark or the user's own receipt counts;
    // with a null userId only the personal mark can count.
    personal || (userId != null && receipts.contains(userId))
}

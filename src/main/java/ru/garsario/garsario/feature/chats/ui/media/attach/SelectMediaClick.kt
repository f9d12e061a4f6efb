package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState

internal class SelectMediaClick(
    private val item: LibraryMedia,
    private val selected: MutableState<List<LibraryMedia>>
) : () -> Unit {
    // Toggles the item; a video replaces the whole selection, a photo drops any selected video.
    override fun invoke() {
        // Items match by uri. E.g. with photos [A, B], tapping B gives [A]; video V then gives
        // [V]; photo C then gives [C].
        setSelectedMedia(selected, if (selectedMedia(selected).any { it.uri == item.uri }) selectedMedia(selected).filterNot { it.uri == item.uri } else if (item.video) listOf(item) else selectedMedia(selected).filterNot { it.video } + item)
    }
}

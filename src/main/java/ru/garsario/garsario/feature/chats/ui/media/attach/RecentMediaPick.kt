/*
 * Binds one media item to onPick as a no-argument click callback.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

internal fun RecentMediaPick(
    onPick: (LibraryMedia) -> Unit,
    media: LibraryMedia,
): () -> Unit = { onPick(media) }

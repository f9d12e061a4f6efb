/*
 * Click callback for an album tile that forwards its fixed id and the shared state to setAlbumId.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState

internal class AlbumTileClick(
    private val id: String,
    private val albumId: MutableState<String>
) : () -> Unit {
    override fun invoke() = setAlbumId(albumId, id)
}

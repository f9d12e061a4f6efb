/*
 * Click callback that passes its fixed album id and the shared album state to setAlbumId.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState

internal class AlbumClick(
    private val id: String,
    private val albumId: MutableState<String>
) : () -> Unit {
    override fun invoke() = setAlbumId(albumId, id)
}

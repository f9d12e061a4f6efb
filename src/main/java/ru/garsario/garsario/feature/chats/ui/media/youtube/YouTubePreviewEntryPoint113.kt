/*
 * Hilt entry point that lets code outside injected classes get YouTubePreviewLoader113 from the
 * singleton component.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface YouTubePreviewEntryPoint113 {
    fun youtubePreview113(): YouTubePreviewLoader113
}

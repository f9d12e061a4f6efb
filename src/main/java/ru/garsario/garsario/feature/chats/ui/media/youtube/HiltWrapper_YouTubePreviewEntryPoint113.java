/*
 * Merges YouTubePreviewEntryPoint113 into one interface that adds no members of its own.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube;

public interface HiltWrapper_YouTubePreviewEntryPoint113 extends YouTubePreviewEntryPoint113 {
}

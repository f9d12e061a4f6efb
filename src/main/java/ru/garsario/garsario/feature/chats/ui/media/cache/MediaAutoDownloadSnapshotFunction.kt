/*
 * Exposes reading the current media auto-download settings as a parameterless suspend function,
 * delegating to the local settings store.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.storage.MediaAutoDownloadSettings090

internal class MediaAutoDownloadSnapshotFunction(
    private val settings: LocalSettings,
) : suspend () -> MediaAutoDownloadSettings090 {
    override suspend fun invoke(): MediaAutoDownloadSettings090 =
        settings.mediaAutoDownloadSnapshot()
}

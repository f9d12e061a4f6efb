/*
 * A success flag with an optional Uri. The Uri can be null even when ok is true.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

data class CaptureResult(
    val ok: Boolean,
    val data: Uri?,
)

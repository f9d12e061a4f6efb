/*
 * Keeps panel bounds, a dismiss callback and an origin offset; outside() stays false until bounds
 * are set.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

private class AttachmentHostState121 {
    var panel: Rect? = null
    var dismiss: (() -> Unit)? = null
    var origin = Offset.Zero
    fun outside(position: Offset) = panel?.contains(position + origin) == false
}

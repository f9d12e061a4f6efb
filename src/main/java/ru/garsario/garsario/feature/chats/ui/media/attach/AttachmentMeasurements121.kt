/*
 * Caches the last computed grid geometry and the header's origin offset.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.ui.geometry.Offset

private class AttachmentMeasurements121 {
    var geometry: AttachmentGeometry121? = null
    var headerOrigin = Offset.Zero
}

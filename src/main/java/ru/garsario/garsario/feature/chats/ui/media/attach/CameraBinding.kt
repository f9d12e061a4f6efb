/*
 * Keeps the provider together with the use cases bound through it, so they can be unbound later as
 * a group.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider

internal class CameraBinding(
    val provider: ProcessCameraProvider,
    val cases: List<UseCase>,
) {
    /**
     * Unbinds only these use cases. Others bound on the same provider stay bound.
     */
    fun release() {
        provider.unbind(*cases.toTypedArray())
    }
}

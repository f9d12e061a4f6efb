/*
 * Saves an editor photo to the gallery, then clears the saving flag and sets a toast reporting
 * success or failure.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveAndToast(
    context: Context,
    photo: EditorPhoto,
    saving: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    val ok = saveToGallery(context, photo)
    // Reset only after saveToGallery returns, so the flag stays set for the whole save.
    saving.value = false
    toast.value = if (ok) "Фото сохранено в галерею" else "Не удалось сохранить фото"
}

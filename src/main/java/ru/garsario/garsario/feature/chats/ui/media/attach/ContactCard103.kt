package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

// Writes the contact's vCard into [file]; if writing fails, the partial file
// is deleted and the failure is rethrown.
fun writeContactDraft103(
    file: File,
    contact: SelectedContact103,
    write: (File, String) -> Unit = { target, text -> target.writeText(text, Charsets.UTF_8) },
): File {
    try {
        write(file, contact.vcard())
        return file
    } catch (copyFailure: Exception) {
        // The delete result is ignored, so the original failure is always rethrown.
        file.delete()
        throw copyFailure
    }
}

package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

/** Builds the vcf temp file from the contact draft. */
internal class ContactDraftWriter(
    private val model: AttachViewModel,
    private val contact: SelectedContact103,
) {
    /**
     * Returns whatever writeContactDraft103 produces from the new vcf temp.
     */
    suspend fun write(): File = writeContactDraft103(model.files.newTemp("contact", "vcf"), contact)
}

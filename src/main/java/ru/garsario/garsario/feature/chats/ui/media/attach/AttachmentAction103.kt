/*
 * Enumerates four attachment kinds: photo library, camera, document and contact.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

enum class AttachmentAction103 { Photos, Camera, Document, Contact }

/*
 * Holds a file together with its GifInfo116; equality compares both fields.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

data class GifDraft116(val file: File, val info: GifInfo116)

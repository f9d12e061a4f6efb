/*
 * Searches the built-in stickers by free text and renders a chosen sticker into a PNG file.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.res.ResourcesCompat
import java.io.File
import java.io.FileNotFoundException

/**
 * Every whitespace-separated term must occur as a substring of the title plus keywords. For
 * example, "доброе утро" keeps Sun, which matches by title, and Tea, which matches by keywords. A
 * blank query yields no terms, so all() is true and every sticker is returned.
 */
fun filterStickers116(query: String): List<BuiltinSticker116> {
    val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return BuiltinSticker116.entries.filter { sticker ->
        val haystack = "${sticker.title} ${sticker.keywords}".lowercase()
        terms.all { term -> haystack.contains(term) }
    }
}

@Throws(FileNotFoundException::class)
fun writeStickerPng116(context: Context, sticker: BuiltinSticker116, target: File): File {
    // The drawable is stretched to this fixed 512 by 512 canvas, whatever its intrinsic size.
    val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    try {
        // A missing resource throws here and goes through the same cleanup as a failed write.
        val drawable = requireNotNull(ResourcesCompat.getDrawable(context.resources, sticker.drawable, null))
        drawable.setBounds(0, 0, 512, 512)
        drawable.draw(Canvas(bitmap))
        target.outputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        }
    } catch (error: Exception) {
        // Do not leave a partially written file behind
        target.delete()
        // The original exception is rethrown after deleting the file, so the caller still sees why
        // it failed.
        throw error
    } finally {
        // Runs on success and failure alike. The bitmap is not needed once it has been compressed.
        bitmap.recycle()
    }
    return target
}

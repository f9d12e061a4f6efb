/*
 * Turns an incoming share intent into a SharePayload of optional text plus a list of distinct
 * streams, and maps a MIME type to the way a stream is handled. Neither function keeps any state.
 */
package ru.garsario.garsario.feature.share

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/** Разбор входящего `ACTION_SEND` / `ACTION_SEND_MULTIPLE`. */
object ShareIntentParser {
    /** Null — отправлять нечего (другое действие, ни текста, ни потоков). */
    fun parse(intent: Intent?): SharePayload? {
        intent ?: return null
        // A single send yields zero or one URI, and a multiple send drops null entries. Any other
        // action returns null before any extras are read.
        val uris: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty().filterNotNull()
            else -> return null
        }
        // Для нескольких потоков тип интента общий («image/*»); точный MIME уточняется при копировании.
        val streams = uris.distinct().map { SharedStream(it, intent.type) }
        // Text made only of whitespace counts as absent.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
        // A payload needs at least one stream or non-blank text.
        if (streams.isEmpty() && text == null) return null
        return SharePayload(text, streams)
    }

    fun kindOf(mime: String?): SharedKind = when {
        mime == null -> SharedKind.File
        // The prefix match ignores case, so "IMAGE/PNG" gives Image, while null or any other type
        // gives File.
        mime.startsWith("image/", ignoreCase = true) -> SharedKind.Image
        mime.startsWith("video/", ignoreCase = true) -> SharedKind.Video
        else -> SharedKind.File
    }
}

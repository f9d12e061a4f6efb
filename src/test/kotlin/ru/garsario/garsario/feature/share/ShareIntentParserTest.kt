/*
 * Checks ShareIntentParser on intents built by hand: text and single streams under ACTION_SEND,
 * and duplicate streams under ACTION_SEND_MULTIPLE. It also covers intents with nothing usable,
 * which yield null, and kindOf's mapping of mime types to SharedKind. Whole SharePayload values
 * are compared, so every field must match.
 */
package ru.garsario.garsario.feature.share

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The share intent rules A8 rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareIntentParserTest {
    /**
     * Only the identity of these URIs matters; no content is read from them.
     */
    private val photo = Uri.parse("content://gallery/1")
    private val video = Uri.parse("content://gallery/2")

    @Test
    fun sendCarriesTextAndOneStream() {
        val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "привет")
        assertEquals(SharePayload("привет", emptyList()), ShareIntentParser.parse(text))
        val image = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)
        // With only a stream, text stays null and the stream carries the intent's own type.
        assertEquals(SharePayload(null, listOf(SharedStream(photo, "image/jpeg"))), ShareIntentParser.parse(image))
    }

    @Test
    fun sendMultipleKeepsEachStreamOnce() {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, video, photo))
        // photo is passed twice but comes back once, with first-seen order kept.
        assertEquals(listOf(photo, video), ShareIntentParser.parse(intent)?.streams?.map { it.uri })
    }

    @Test
    fun nothingToSendIsNull() {
        // Blank text counts as nothing to send, and a non-send action gives null even with text
        // present.
        assertNull(ShareIntentParser.parse(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")))
        assertNull(ShareIntentParser.parse(Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "x")))
    }

    @Test
    fun kindFollowsTheMimeFamily() {
        // A wildcard subtype still counts as Image; an unknown family and a null type both fall
        // back to File.
        assertEquals(
            listOf(SharedKind.Image, SharedKind.Video, SharedKind.File, SharedKind.File),
            listOf("image/*", "video/mp4", "application/pdf", null).map(ShareIntentParser::kindOf),
        )
    }
}

/*
 * Signs in as admin, uploads a seeded random file through ResumableUploader and records the
 * cumulative byte count that each progress callback reports. It then downloads the returned url
 * from the stub server and compares the bytes with the original.
 */
package ru.garsario.garsario.core.runtime

import android.app.Application
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.testing.AppSession

/** A file sent the way chats, channels, statuses and the feed send theirs: in 256 KiB parts through runtime/uploads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResumableUploaderTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var app: AppSession

    @Before
    fun setUp() {
        app = AppSession()
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun fileGoesUpInPartsAndTheServerHoldsTheSameBytes() = runBlocking {
        assertTrue(app.auth.login("admin", "admin12345"))
        // 600 KiB is 614,400 bytes, so with 256 KiB parts it goes up as 262,144 + 262,144 + 90,112
        // bytes, which is three parts. The fixed seed keeps the content the same on every run.
        val bytes = Random(7).nextBytes(600 * 1024)
        val file = File(dir.root, "clip.mp4").apply { writeBytes(bytes) }
        val uploader = ResumableUploader(app.retrofit.create(RuntimeApi::class.java), app.tokens, { app.auth }, DiagnosticBuffer())
        val progress = mutableListOf<Long>()

        // The trailing lambda throws if it is ever called, so the test passes only when the upload
        // completes through the parts path.
        val done = uploader.upload(file, "clip.mp4", "video/mp4", onProgress = { sent, _ -> progress += sent }) {
            error("the stand-in serves runtime/uploads")
        }

        // One entry per part, each the running total of bytes sent so far.
        assertEquals(listOf(262_144L, 524_288L, 614_400L), progress)
        val url = done!!["url"]!!.jsonPrimitive.content
        val served = OkHttpClient().newCall(Request.Builder().url(app.stub.url + url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }
}

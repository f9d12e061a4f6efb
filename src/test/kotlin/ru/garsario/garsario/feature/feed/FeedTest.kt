/*
 * Drives one FeedRepository through three account switches on a single AppSession. First admin
 * posts a photo, and the test checks that the bytes the server serves are sealed and contain no
 * plaintext. Then bob refreshes, likes and comments, and finally admin replies and reads the
 * counts back. The repository learns of account changes from the auth state's user id flow. It
 * gets a disabled disk cache, a ResumableUploader on the same tokens, and a scope the test swaps
 * for one on its own coroutine. tearDown cancels whichever scope is current, then closes the
 * session.
 */
package ru.garsario.garsario.feature.feed

import android.app.Application
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.DiagnosticBuffer
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.runtime.RuntimeApi
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.feed.data.PreparedPhoto
import ru.garsario.garsario.feature.feed.data.SecretStreamCodec
import ru.garsario.garsario.testing.AppSession

/** H1–H4: A posts with a photo (encrypted before upload), B reads the feed, reacts and comments, A replies. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var app: AppSession
    /**
     * Replaced inside the test before the repository is built; this IO scope is only what tearDown
     * cancels if the test fails before that point.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        app = AppSession()
    }

    @After
    fun tearDown() {
        scope.cancel()
        app.close()
    }

    @Test
    fun postWithPhotoIsReadReactedAndDiscussed() = runBlocking {
        // bob must exist before the switches below; signUp leaves the session signed out so the
        // next login picks the account.
        signUp(app, "bob", "+70000000002")
        // The repository works on this test's thread, as on a device's main thread: the feed an account
        // change clears is cleared before the next account's refresh, not after it.
        scope = CoroutineScope(coroutineContext + SupervisorJob())
        // The repository reads the current user id from this flow, which is how the logout and
        // login below reach it.
        val repo = FeedRepository(
            app.retrofit.create(FeedApi::class.java),
            SocketService(app.bare, app.tokens, OriginRouting133.shared),
            app.auth.state.map { it.user?.id },
            scope,
            JsonDiskCache.disabled(),
            ResumableUploader(app.retrofit.create(RuntimeApi::class.java), app.tokens, { app.auth }, DiagnosticBuffer()),
            app.tokens,
        )
        assertTrue(app.auth.login("admin", "admin12345"))
        // The fixed seed 3 gives the same 150,000 plaintext bytes on every run, which keeps both
        // size and content checks reproducible.
        val plain = Random(3).nextBytes(150_000)
        val photo = PreparedPhoto(File(dir.root, "p.jpg").apply { writeBytes(plain) }, 4, 3)
        val progress = mutableListOf<Int>()
        // Each progress report is appended, so the last entry shows where the upload finished.
        val created = repo.createPost("Вечер у реки", null, listOf(photo)) { progress += it }

        // Fetched with a plain OkHttpClient carrying no app tokens, from the server's base URL
        // plus the photo's relative url.
        val served = OkHttpClient().newCall(Request.Builder().url(app.stub.url + created.photos.single().url).build())
            .execute().use { it.body.bytes() }
        // The served length must equal the sealed size computed for 150,000 plain bytes, so the
        // server holds the codec's output rather than the raw file.
        assertEquals(SecretStreamCodec.sealedSize(plain.size.toLong()), served.size.toLong())
        // Slides a 64-byte window over the served bytes; none may equal the first 64 plaintext
        // bytes, so the photo's start appears nowhere in stored form.
        assertFalse(served.asList().windowed(64).any { it == plain.asList().subList(0, 64) })
        assertEquals(100, progress.last())

        app.auth.logout()
        assertTrue(app.auth.login("bob", "secret12"))
        // After the switch the refresh must show bob the admin's post; single fails if it is
        // missing or duplicated.
        repo.refresh().getOrThrow()
        val seen = repo.state.value.posts.single { it.id == created.id }
        assertEquals("Вечер у реки", seen.text)
        assertEquals(1, seen.photos.size)
        repo.toggleLike(created.id).getOrThrow()
        // Toggling from no reaction leaves bob's reaction as "like".
        assertEquals("like", repo.state.value.posts.single { it.id == created.id }.myReaction)
        val question = repo.addComment(created.id, "Где это?")

        app.auth.logout()
        assertTrue(app.auth.login("admin", "admin12345"))
        // The reply names bob's comment as its parent, which the thread check below relies on.
        repo.addComment(created.id, "На Оке", parentId = question.id)
        val thread = repo.comments(created.id)
        assertEquals(listOf("Где это?", "На Оке"), thread.map { it.text })
        assertEquals(question.id, thread[1].parentId)
        repo.refresh().getOrThrow()
        val mine = repo.state.value.posts.single { it.id == created.id }
        // One reaction from bob's like; two comments, since the reply counts alongside the
        // top-level question.
        assertEquals(1, mine.reactionsCount)
        assertEquals(2, mine.commentsCount)
    }

    companion object {
        /** Registers a second person and leaves the session signed out. */
        suspend fun signUp(app: AppSession, login: String, phone: String) {
            // The first name is the login with its first letter capitalised, "bob" → "Bob"; the
            // password matches the one used to log bob in.
            assertTrue(
                app.auth.register(
                    buildJsonObject {
                        put("phone", phone); put("firstName", login.replaceFirstChar { it.uppercase() })
                        put("lastName", "Тестов"); put("password", "secret12"); put("login", login)
                    },
                ),
            )
            app.auth.logout()
        }
    }
}

/*
 * Runs stories between admin and boris on one AppSession, switching accounts with logout then
 * login. Repository calls take an owner value from storyOwner114, taken for whichever account is
 * signed in. The second test shows that a value taken before a switch makes a later call throw
 * IllegalStateException. The first test publishes a photo as admin, then has boris find it,
 * download it through StatusPrivateMedia114, like it and comment. Back as admin, it checks the
 * counts and deletes the story, which then drops out of boris's feed.
 */
package ru.garsario.garsario.feature.statuses.data

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.media.StatusMediaKind114
import ru.garsario.garsario.feature.statuses.media.StatusMediaRequest114
import ru.garsario.garsario.feature.statuses.media.StatusPrivateMedia114
import ru.garsario.garsario.testing.AppSession

/**
 * Stories between two accounts against the backend stand-in, through [StatusesRepository] on the
 * app's network stack; the accounts take turns on one device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoriesTest {
    private lateinit var app: AppSession
    private lateinit var auth: AuthRepository
    private lateinit var repo: StatusesRepository

    @Before
    fun setUp() {
        app = AppSession()
        auth = app.auth
        // The repository gets the session's token store, the same one login fills.
        repo = StatusesRepository(StatusesModule.provideStatusesApi(app.retrofit), storyTokens = app.tokens)
    }

    @After
    fun tearDown() = app.close()

    private suspend fun registerB() = assertTrue(
        auth.register(buildJsonObject {
            put("phone", "+79990001122"); put("firstName", "Борис"); put("lastName", "Петров")
            put("password", "secret12"); put("login", "boris")
        }),
    )

    /**
     * Logs out first whatever the current state, so every switch starts from signed out.
     */
    private suspend fun switchTo(login: String, password: String) {
        auth.logout()
        assertTrue(auth.login(login, password))
    }

    /**
     * Each step takes the same owner, captured once before the upload, so upload and creation run
     * for one account.
     */
    private suspend fun publishPhoto(caption: String, audience: String): StatusItem {
        val owner = repo.storyOwner114()
        val photo = File.createTempFile("story", ".jpg").apply { writeBytes(PHOTO) }
        val media = repo.uploadStory114(photo, "photo.jpg", "image/jpeg", owner)
        return repo.createStory114(media, "photo", null, caption, 5000L, audience, owner)
    }

    @Test
    fun publishedPhotoIsSeenLikedCommentedAndDeleted() = runBlocking {
        registerB()
        switchTo("admin", "admin12345")
        val story = publishPhoto("  Дача  ", "public")
        // The caption comes back trimmed, "  Дача  " → "Дача", and the story is marked as the
        // author's.
        assertEquals("Дача", story.caption)
        assertTrue(story.mine)

        switchTo("boris", "secret12")
        val seen = repo.storiesFeed114(isPublic = true).single { it.id == story.id }
        assertFalse(seen.mine)
        // A temp file is created then deleted to get an unused path; the lambda reads whoever is
        // signed in now.
        val media = StatusPrivateMedia114(File.createTempFile("stories", "").apply { delete() }, app.tokens, app.bare) { auth.state.value.user?.id }
        val request = StatusMediaRequest114(AppConfig.mediaUrl(seen.videoUrl)!!, StatusMediaKind114.Photo)
        // The downloaded bytes must equal those uploaded; the callback runs the block it is handed
        // and reports true.
        assertArrayEquals(PHOTO, media.obtain(media.captureOwner()!!, request) { it(); true })
        assertEquals(1, repo.storyLike114(seen.id, repo.storyOwner114()).likes)
        repo.addStoryComment114(seen.id, "Красиво", repo.storyOwner114())

        switchTo("admin", "admin12345")
        // single: admin has only this one story at this point.
        val mine = repo.storiesByAuthor114(auth.state.value.user!!.id).single()
        assertEquals(1, mine.likes)
        assertEquals(1, mine.comments)
        assertEquals(listOf("Красиво"), repo.storyComments114(mine.id, repo.storyOwner114()).map { it.text })
        repo.removeStory114(mine.id, repo.storyOwner114())

        switchTo("boris", "secret12")
        // After removal the story no longer appears in boris's public feed.
        assertTrue(repo.storiesFeed114(isPublic = true).none { it.id == story.id })
    }

    @Test
    fun requestCapturedBeforeAnAccountSwitchIsRefused() = runBlocking {
        registerB()
        switchTo("admin", "admin12345")
        val owner = repo.storyOwner114()
        switchTo("boris", "secret12")

        // The owner taken for admin is used while boris is signed in, and the call must throw.
        val refused = runCatching { repo.storiesFeed114(isPublic = true, owner = owner) }
        assertTrue(refused.exceptionOrNull() is IllegalStateException)
    }

    private companion object {
        /**
         * A small fixed payload; only byte equality after the round trip is checked.
         */
        val PHOTO = byteArrayOf(-1, -40, -1, -39)
    }
}

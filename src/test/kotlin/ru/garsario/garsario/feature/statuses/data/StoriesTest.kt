package ru.garsario.garsario.feature.statuses.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.api.AccountBlockInterceptor
import ru.garsario.garsario.core.api.AuthHeaderInterceptor
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenAuthenticator
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.core.api.TokenStore
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.storage.migration.AndroidFlutterEspBackend
import ru.garsario.garsario.core.storage.migration.AndroidKeystoreAesKeyUnwrapper
import ru.garsario.garsario.core.storage.migration.FlutterSecureStoragePrefs
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.testing.AndroidKeyStoreStandIn
import ru.garsario.garsario.testing.StubServer

/**
 * Stories between two accounts against the backend stand-in, through [StatusesRepository] on the
 * network stack [NetworkModule] assembles; the accounts take turns on one device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoriesTest {
    private lateinit var stub: StubServer
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var auth: AuthRepository
    private lateinit var repo: StatusesRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        stub = StubServer()
        val context = ApplicationProvider.getApplicationContext<Application>()
        val tokens = TokenStore(
            context,
            FlutterSecureStoragePrefs(context, AndroidFlutterEspBackend(context), AndroidKeystoreAesKeyUnwrapper(context), Dispatchers.IO),
        )
        val events = SessionEvents()
        val bare = NetworkModule.provideBareClient(OriginRouting133.shared)
        val prefix = NetworkModule.provideApiPrefix()
        val client = NetworkModule.provideApiClient(
            bare,
            AuthHeaderInterceptor(tokens),
            TokenAuthenticator(TokenRefresher(tokens, events, bare, prefix)),
            AccountBlockInterceptor(tokens, events),
        )
        val retrofit = NetworkModule.provideRetrofit(client, prefix)
        auth = AuthRepository(retrofit.create(AuthApi::class.java), tokens, events, emptySet(), scope)
        repo = StatusesRepository(StatusesModule.provideStatusesApi(retrofit), storyTokens = tokens)
    }

    @After
    fun tearDown() {
        scope.cancel()
        stub.close()
    }

    private suspend fun registerB() = assertTrue(
        auth.register(buildJsonObject {
            put("phone", "+79990001122"); put("firstName", "Борис"); put("lastName", "Петров")
            put("password", "secret12"); put("login", "boris")
        }),
    )

    private suspend fun switchTo(login: String, password: String) {
        auth.logout()
        assertTrue(auth.login(login, password))
    }

    private suspend fun publishPhoto(caption: String, audience: String): StatusItem {
        val owner = repo.storyOwner114()
        val photo = File.createTempFile("story", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        val media = repo.uploadStory114(photo, "photo.jpg", "image/jpeg", owner)
        return repo.createStory114(media, "photo", null, caption, 5000L, audience, owner)
    }

    @Test
    fun publishedPhotoIsSeenLikedCommentedAndDeleted() = runBlocking {
        registerB()
        switchTo("admin", "admin12345")
        val story = publishPhoto("  Дача  ", "public")
        assertEquals("Дача", story.caption)
        assertTrue(story.mine)

        switchTo("boris", "secret12")
        val seen = repo.storiesFeed114(isPublic = true).single { it.id == story.id }
        assertFalse(seen.mine)
        assertEquals(1, repo.storyLike114(seen.id, repo.storyOwner114()).likes)
        repo.addStoryComment114(seen.id, "Красиво", repo.storyOwner114())

        switchTo("admin", "admin12345")
        val mine = repo.storiesByAuthor114(auth.state.value.user!!.id).single()
        assertEquals(1, mine.likes)
        assertEquals(1, mine.comments)
        assertEquals(listOf("Красиво"), repo.storyComments114(mine.id, repo.storyOwner114()).map { it.text })
        repo.removeStory114(mine.id, repo.storyOwner114())

        switchTo("boris", "secret12")
        assertTrue(repo.storiesFeed114(isPublic = true).none { it.id == story.id })
    }

    @Test
    fun requestCapturedBeforeAnAccountSwitchIsRefused() = runBlocking {
        registerB()
        switchTo("admin", "admin12345")
        val owner = repo.storyOwner114()
        switchTo("boris", "secret12")

        val refused = runCatching { repo.storiesFeed114(isPublic = true, owner = owner) }
        assertTrue(refused.exceptionOrNull() is IllegalStateException)
    }
}

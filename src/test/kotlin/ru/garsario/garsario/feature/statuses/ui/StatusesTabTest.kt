/*
 * Runs the app end to end under Robolectric against the server from the class rule [stub], using
 * two kinds of actor. app() launches the package's launcher intent, signs in through the UI, opens
 * the Statuses tab and hands control to a test job that drives the screen with waitFor and click
 * on semantics matchers. Account builds its own network stack and StatusesRepository on in-memory
 * tokens, so another user can publish, like, comment or delete on the same server while the UI
 * runs. Tests mix the two actors, then check either the screen or the server's answer through a
 * repository. removeStories runs after every test and deletes admin's stories.
 */
package ru.garsario.garsario.feature.statuses.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.garsario.garsario.core.api.AccountBlockInterceptor
import ru.garsario.garsario.core.api.AuthHeaderInterceptor
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.TokenAuthenticator
import ru.garsario.garsario.core.api.TokenRefresher
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesModule
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.StubUser
import ru.garsario.garsario.testing.pictureUri

/**
 * Stories between A (admin) and B through MainActivity against the stub: whoever the job belongs to drives the
 * app; the other account acts through the app's own repositories on its own session ([Account]).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatusesTabTest {
    /**
     * The empty rule launches no activity itself. app() starts the activity through
     * ActivityScenario, and the rule then finds and drives whatever Compose content that activity
     * shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun photoPickedFromGalleryIsPublished() {
        // A content Uri of the kind a gallery picker returns. It is fed back below as the picker's
        // result.
        val picked = pictureUri(context, "picked.jpg", "jpg")
        // publicFeed = false skips the feed switch, so the add button is looked for on the tab as
        // it first opens.
        app("admin", "admin12345", publicFeed = false) { scenario ->
            click(hasText("Добавить статус") and hasClickAction())
            click(hasText("Фото из галереи"))
            // The app has started an activity for result. Robolectric's shadow returns RESULT_OK
            // with the picked Uri, addressed to that exact started intent so the app's pending
            // launcher receives it.
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            // The caption field only appears once the returned photo has been accepted, so the
            // test waits for it before typing.
            waitFor(hasSetTextAction() and hasText("Подпись"))
            compose.onNode(hasSetTextAction() and hasText("Подпись")).performTextInput("С галереи")
            // This audience choice is what the repository later reports as "public".
            click(hasText("Все"))
            click(hasText("Опубликовать"))
            waitFor(hasText("Фото опубликовано"))
        }
        // first() only holds if the public feed contains just this story. The @After cleanup
        // removes admin's stories between tests.
        val seen = runBlocking { boris().repo.storiesFeed114(isPublic = true) }.first()
        assertEquals("С галереи", seen.caption)
        assertEquals("public", seen.audience)
    }

    @Test
    fun contactSeesLikesAndCommentsStatus() {
        // Logs B in, or registers B on first use, before A publishes.
        boris()
        val admin = Account("admin", "admin12345")
        val story = admin.publish("Сад")
        app("boris", "secret12") {
            // The like counter is found by its content description next to the story's caption.
            // Its text changes from 0 to 1 only after the like takes effect.
            click(onPage("Сад", "Нравится: 0"))
            waitFor(onPage("Сад", "Нравится: 1"))
            click(onPage("Сад", "Комментарии: 0"))
            compose.onNode(hasSetTextAction() and hasText("Комментарий")).performTextInput("Красиво")
            click(hasContentDescription("Отправить комментарий"))
            waitFor(onPage("Сад", "Комментарии: 1"))
        }
        // Reads the story back from A's own list on the server. mine() throws unless exactly one
        // story has that id.
        val mine = admin.mine(story.id)
        assertEquals(1, mine.likes)
        // Comments are fetched with A's owner value, and only their texts are compared.
        assertEquals(listOf("Красиво"), runBlocking { admin.repo.storyComments114(story.id, admin.repo.storyOwner114()) }.map { it.text })
    }

    @Test
    fun authorSeesLikeAndComment() {
        val story = Account("admin", "admin12345").publish("Пруд")
        // B likes and comments through the repository rather than the UI, so the test exercises
        // only what the author sees.
        boris().run { runBlocking { repo.storyLike114(story.id, repo.storyOwner114()); repo.addStoryComment114(story.id, "Ух ты", repo.storyOwner114()) } }
        app("admin", "admin12345") {
            waitFor(onPage("Пруд", "Нравится: 1"))
            click(onPage("Пруд", "Комментарии: 1"))
            waitFor(hasText("Ух ты"))
        }
    }

    @Test
    fun authorDeletesOwnStatus() {
        val story = Account("admin", "admin12345").publish("Лес")
        app("admin", "admin12345") {
            // Opens the story's overflow menu, found by the content description of its
            // more-actions button.
            click(onPage("Лес", "Ещё: поделиться, удалить"))
            click(hasText("Удалить"))
            // Waits until the menu's share item is gone, so the next click lands on the confirming
            // "Удалить" button rather than on the menu entry with the same text.
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Поделиться в чат")).fetchSemanticsNodes().isEmpty() }
            click(hasText("Удалить") and hasClickAction())
            // The tab's empty-state text proves the deleted story left the list.
            waitFor(hasText("Пока нет статусов"))
        }
        assertTrue(runBlocking { boris().repo.storiesFeed114(isPublic = true) }.none { it.id == story.id })
    }

    @Test
    fun deletedStatusLeavesTab() {
        boris()
        val admin = Account("admin", "admin12345")
        val story = admin.publish("Поле")
        app("boris", "secret12") {
            waitFor(hasText("Поле"))
            // Deletes the story on the server while B's screen still shows it. The screen only
            // changes once the feed is refreshed.
            runBlocking { admin.repo.removeStory114(story.id, admin.repo.storyOwner114()) }
            // Pulls the feed down from below the top bar.
            compose.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = height / 4f, endY = height.toFloat(), durationMillis = 500) }
            // The empty state appears only after the pull-to-refresh has reloaded the feed.
            waitFor(hasText("Пока нет статусов"))
        }
    }

    /** The photo's 5 s pass on Compose's test clock, which its timers wait on (Robolectric's looper clock is another). */
    @Test
    fun watchedPhotoIsCountedOnceAndMovesOn() {
        val admin = Account("admin", "admin12345")
        // publish() gives each story a 5000 ms duration, which matches the 5_000 ms advanced on
        // the test clock below.
        admin.publish("Грибы собрали")
        val watched = admin.publish("Варенье сварили")
        // A third user created straight on the server, so the app can sign in as someone with no
        // views recorded yet.
        StubUser.register("lida", "Лида", "+79990003344")
        app("lida", "secret12") {
            // The viewer opens on the newer story, found by a content description equal to its
            // caption.
            waitFor(hasContentDescription("Варенье сварили"))
            compose.mainClock.advanceTimeBy(5_000)
            // After the 5 s pass, the viewer has moved on to the other story's page.
            waitFor(onPage("Грибы собрали", "Просмотры: 0"))
            // Polls A's copy of the watched story until the server counts exactly one view.
            compose.waitUntil(TIMEOUT) { admin.mine(watched.id).views == 1 }
        }
    }

    /** G3's screen gets CameraX's camera list (an unconfigured CameraX failed first); this device has none. */
    @Test
    fun videoScreenOpensItsCamera() {
        // Granting both permissions up front lets the screen skip the permission request. The
        // expected message is the one the screen shows when CameraX lists no cameras.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        app("admin", "admin12345", publicFeed = false) {
            click(hasText("Добавить статус") and hasClickAction())
            click(hasText("Снять ролик"))
            waitFor(hasText("Камера не найдена"))
        }
    }

    /** Each test starts from an empty public feed: with one story on it, the viewer has no next photo to move on to. */
    @After
    fun removeStories() = Account("admin", "admin12345").run {
        // Only stories authored by admin are deleted. storyOwner114() is fetched again for each
        // removal.
        runBlocking { repo.storiesByAuthor114(repo.storyOwner114().userId).forEach { repo.removeStory114(it.id, repo.storyOwner114()) } }
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Launches the app, signs in as [login] and opens the Statuses tab (its public stories unless told), then runs [job]. */
    private fun app(login: String, password: String, publicFeed: Boolean = true, job: (ActivityScenario<Activity>) -> Unit) {
        // The !! fails the test at once if the package has no launcher intent. use() closes the
        // scenario after the job returns or throws.
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            waitFor(hasText("Войти"))
            compose.onNode(hasSetTextAction() and hasText("Телефон или логин")).performTextInput(login)
            compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(password)
            click(hasText("Войти"))
            click(hasText("Статусы"))
            // !isSelectable() excludes any selectable node carrying the same text, so the click
            // lands on the plain clickable one.
            if (publicFeed) click(hasText("Лента") and hasClickAction() and !isSelectable())
            job(it)
        }
    }

    /** The story page's button described [action], beside the page's [caption]. */
    private fun onPage(caption: String, action: String) = hasContentDescription(action) and hasAnySibling(hasText(caption))

    /**
     * Polls for up to TIMEOUT (30 s) until at least one node matches. If none appears, waitUntil
     * throws and the test fails.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        // Several nodes may match a matcher, so the first one found is clicked.
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    /**
     * Rewrites a 64×48 solid green JPEG at quality 90 into the cache on every call. publish()
     * uploads this file.
     */
    private fun photoFile() = File(context.cacheDir, "picked.jpg").apply {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(Color.GREEN) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** B, registered on first use. */
    private fun boris() = Account("boris", "secret12", buildJsonObject {
        // The registration payload is used only when logging in as B fails.
        put("phone", "+79990001122"); put("firstName", "Борис"); put("lastName", "Петров")
        put("password", "secret12"); put("login", "boris"); put("acceptTerms", true)
    })

    /** A second account beside the app's: the app's network stack and repositories on a session kept in memory. */
    private inner class Account(login: String, password: String, registration: kotlinx.serialization.json.JsonObject? = null) {
        // Kept apart from the app's own TokenStore, so this account's session never replaces the
        // one signed in through the UI.
        private val tokens = MemoryTokens()
        val repo: StatusesRepository

        init {
            // Wired like the app's network: an auth header from these tokens, refresh through
            // TokenRefresher on the bare client, and the account-block interceptor. All three
            // share one SessionEvents.
            val bare = NetworkModule.provideBareClient(OriginRouting133.shared)
            val prefix = NetworkModule.provideApiPrefix()
            val events = SessionEvents()
            val retrofit = NetworkModule.provideRetrofit(
                NetworkModule.provideApiClient(
                    bare,
                    AuthHeaderInterceptor(tokens),
                    TokenAuthenticator(TokenRefresher(tokens, events, bare, prefix)),
                    AccountBlockInterceptor(tokens, events),
                ),
                prefix,
            )
            val auth = AuthRepository(retrofit.create(AuthApi::class.java), tokens, events, emptySet(), CoroutineScope(SupervisorJob() + Dispatchers.IO))
            // Tries to log in first. Registration runs only when login returns false and a payload
            // was given. If neither succeeds, the assertion fails the test at construction.
            assertTrue(runBlocking { auth.login(login, password) || (registration != null && auth.register(registration)) })
            repo = StatusesRepository(StatusesModule.provideStatusesApi(retrofit), storyTokens = tokens)
        }

        fun publish(caption: String): StatusItem = runBlocking {
            val owner = repo.storyOwner114()
            val media = repo.uploadStory114(photoFile(), "photo.jpg", "image/jpeg", owner)
            // Uploads the photo first, then creates a story from the returned media as a photo
            // with a 5000 ms duration and a public audience.
            repo.createStory114(media, "photo", null, caption, 5000L, "public", owner)
        }

        // single() throws if the id is missing from the author's list or appears more than once.
        fun mine(id: String): StatusItem = runBlocking { repo.storiesByAuthor114(repo.storyOwner114().userId).single { it.id == id } }
    }

    /**
     * Tokens and cached user JSON are held in fields for the lifetime of one Account.
     */
    private class MemoryTokens : TokenStorage {
        private var access: String? = null
        private var refresh: String? = null
        private var user: String? = null
        /**
         * Raised by one on every save and every clear, so each new session or sign-out gets a new
         * epoch.
         */
        override var sessionEpoch = 0L
        /**
         * True exactly while an access token is held. clear() makes it false again.
         */
        override val hadSession get() = access != null
        override fun accessToken() = access
        override fun refreshToken() = refresh
        override fun cachedUserJson() = user
        override fun saveUserJson(json: String) { user = json }
        override fun save(access: String, refresh: String) { this.access = access; this.refresh = refresh; sessionEpoch++ }
        override fun clear() { access = null; refresh = null; user = null; sessionEpoch++ }
    }

    companion object {
        /**
         * The wait limit, in milliseconds, for every waitUntil in this class.
         */
        const val TIMEOUT = 30_000L

        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

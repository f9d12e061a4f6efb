/*
 * Checks the channels view model against a live AppSession with no UI. The admin account creates,
 * opens, publishes to, configures and adds a bot to a channel; a second account then finds,
 * subscribes and comments, and the admin reads the comment back over the API. The state is kept
 * collected on an IO scope that tearDown cancels. Because the view model drops calls made while
 * busy, most steps are followed by idle, and until polls the state for results with a 20-second
 * limit. The link helpers are checked last against the ids produced.
 */
package ru.garsario.garsario.feature.channels

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.feed.FeedTest.Companion.signUp
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.testing.AppSession

/** H5–H8, A3: A creates a channel and publishes, B finds it, subscribes and comments, A sees the comment; links name the channel. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChannelsTest {
    private lateinit var app: AppSession
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        // Unconfined Main runs the view model's main-dispatcher work on whichever thread resumes
        // it, with no Android looper needed.
        Dispatchers.setMain(Dispatchers.Unconfined)
        app = AppSession()
    }

    @After
    fun tearDown() {
        // The scope is cancelled before the session closes, so the state collector stops first.
        scope.cancel()
        app.close()
        Dispatchers.resetMain()
    }

    @Test
    fun channelIsCreatedFoundSubscribedAndDiscussed() = runBlocking {
        // The second account is registered first, then the admin signs in to own the channel.
        signUp(app, "vera", "+70000000003")
        assertTrue(app.auth.login("admin", "admin12345"))
        val context = ApplicationProvider.getApplicationContext<Application>()
        val feed = app.retrofit.create(FeedApi::class.java)
        // Built by hand from the session's real API clients and a socket service. Reported content
        // starts empty, and its callback does nothing.
        val vm = ChannelsViewModel(
            app.retrofit.create(ChannelsApi::class.java), feed, PostPhotoPrep(context), context, app.auth,
            SocketService(app.bare, app.tokens, OriginRouting133.shared), ReportedContent({ emptySet() }, {}),
            ChannelHeaders { app.auth }, SavedStateHandle(),
        )
        // A subscriber on state that lasts until tearDown cancels the scope.
        scope.launch { vm.state.collect {} }
        var id: String? = null
        // The callback hands back the new id, and until waits for it.
        vm.create("Сад и огород", "garden", "Советы") { id = it }
        val channelId = until { id }
        idle(vm)
        vm.open(channelId)
        idle(vm)
        vm.publish(channelId, "Рассада взошла", emptyList()) {}
        idle(vm)
        vm.settings(channelId, "Сад и огород", "Советы", comments = true, likes = true)
        idle(vm)
        vm.bot(channelId, "Погода")
        // The bot call counts as done once a token for it appears in state.
        until { vm.state.value.newToken }
        idle(vm)

        app.auth.logout()
        assertTrue(app.auth.login("vera", "secret12"))
        // After switching accounts, waits until the state's channel list includes the channel
        // under the new login.
        until { vm.state.value.channels.singleOrNull { it.id == channelId } }
        idle(vm)
        vm.list("сад")
        idle(vm)
        assertEquals(listOf(channelId), vm.state.value.channels.map { it.id })
        vm.open(channelId)
        idle(vm)
        // The new account starts unsubscribed.
        assertEquals(false, vm.state.value.channel?.subscribed)
        vm.subscription(channelId)
        until { vm.state.value.channel?.takeIf { it.subscribed } }
        val post = vm.state.value.posts.single()
        assertEquals("Рассада взошла", post.text)
        // The comment goes through the plain API as this account.
        feed.comment(post.id, kotlinx.serialization.json.buildJsonObject { put("text", kotlinx.serialization.json.JsonPrimitive("Что сажали?")) })

        app.auth.logout()
        assertTrue(app.auth.login("admin", "admin12345"))
        // The raw JSON text is stripped of its quotes to compare with the plain string.
        assertEquals(listOf("Что сажали?"), feed.comments(post.id).map { it["text"].toString().trim('"') })
        // A share URL maps back to the same id, and a post URL gives the post id with null as the
        // second part.
        assertEquals(channelId, ChannelLinks.channelId(ChannelLinks.shareUrl(channelId)))
        assertEquals(post.id to null, ChannelLinks.discussion(ChannelLinks.postUrl(channelId, post.id)))
        // No step left an error in state.
        assertNull(vm.state.value.error)
    }

    /** Lets the running task (and the state that follows it) finish: the view model drops calls made while busy. */
    private suspend fun idle(vm: ChannelsViewModel) {
        // The delay gives the call time to set busy; without it the busy check could pass before
        // the task started.
        delay(300)
        until { if (vm.state.value.busy) null else Unit }
    }

    /**
     * Polls every 20 ms until get returns non-null and hands that value back; withTimeout throws
     * after 20 seconds.
     */
    private suspend fun <T : Any> until(get: () -> T?): T = withTimeout(20_000) {
        var value = get()
        while (value == null) {
            delay(20)
            value = get()
        }
        value
    }
}

package ru.garsario.garsario.feature.calls

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garsario.garsario.core.calls.engine.CallClock
import ru.garsario.garsario.core.calls.engine.CallPhase
import ru.garsario.garsario.core.calls.engine.CallSessionCoordinator
import ru.garsario.garsario.core.calls.engine.SocketCallSignaling
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.calls.incoming.IncomingCallActivity
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.callDevice

/**
 * F1–F3, F12: calls between the user of the app (driven through MainActivity) and a second user
 * whose own device runs the app's call coordinator over its own socket to the stub.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val http = OkHttpClient()
    private val thread = Executors.newSingleThreadExecutor()
    private val scope = CoroutineScope(SupervisorJob() + thread.asCoroutineDispatcher())
    private val dir: File = kotlin.io.path.createTempDirectory("calls").toFile()
    private val sockets = mutableListOf<SocketService>()

    /** The other side: its REST session, its socket and its call coordinator. */
    private class Peer(val session: JSONObject, val socket: SocketService, val calls: CallSessionCoordinator) {
        val token: String get() = session.getString("accessToken")
    }

    @Before
    fun host() {
        // What the device gives the app and Robolectric leaves out: the microphone permission the
        // user granted, and the manifest's startup provider, which tells the app it is in the foreground.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun close() {
        sockets.forEach { it.disconnect() }
        scope.cancel()
        thread.shutdown()
        dir.deleteRecursively()
    }

    private fun rest(method: String, path: String, token: String?, body: Map<String, Any>? = null): JSONObject {
        val request = Request.Builder().url(stub.server.url + "/api" + path)
            .method(method, body?.let { JSONObject(it).toString().toRequestBody("application/json".toMediaType()) })
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        http.newCall(request).execute().use { return JSONObject(it.body!!.string()) }
    }

    private fun register(phone: String, name: String, login: String? = null): JSONObject = rest("POST", "/auth/register", null,
        mapOf("phone" to phone, "firstName" to name, "lastName" to "Test", "password" to PASSWORD, "acceptTerms" to "true") + listOfNotNull(login?.let { "login" to it }))

    /**
     * Registers the app's user `calls[n]` and [name] on a device of their own, and opens their direct
     * chat; returns that peer and the chat id. Each test has its own pair, so the app instances of
     * earlier tests, still connected to the same stub, hear nothing of it.
     */
    private fun peer(n: Int, name: String): Pair<Peer, String> {
        val mine = register("+70000000${n}10", "Me", "calls$n").getJSONObject("user")
        val session = register("+70000000${n}11", name)
        val socket = SocketService(OkHttpClient()).also(sockets::add).apply { connect(session.getString("accessToken")) }
        val id = session.getJSONObject("user").getString("id")
        val calls = callDevice(id, SocketCallSignaling(socket), scope, thread.asCoroutineDispatcher(), dir, CallClock { System.currentTimeMillis() })
        val chat = rest("POST", "/chats/direct", session.getString("accessToken"), mapOf("userId" to mine.getString("id")))
        return Peer(session, socket, calls) to chat.getString("id")
    }

    /** Opens the app and signs in as `calls[n]`. */
    private fun launchSignedIn(n: Int, block: (ActivityScenario<Activity>) -> Unit) {
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            shows(hasText("Войти"))
            compose.onNode(hasSetTextAction() and hasText("Телефон или логин")).performTextInput("calls$n")
            compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(PASSWORD)
            compose.onNodeWithText("Войти").performClick()
            shows(hasText("Чаты"))
            block(scenario)
        }
    }

    private fun shows(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /** Waits, running the app's main thread, until [condition] holds. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(TIMEOUT) { compose.waitForIdle(); condition() }

    /** [peer] calls from [chat]; the incoming call screen the app starts for it, opened as the system opens it, is answered with [button]. */
    private fun ring(peer: Peer, chat: String, button: String) {
        peer.calls.startCall(chat, "Me Test", video = false, direct = true)
        until { shadowOf(app).peekNextStartedActivity()?.component?.className == IncomingCallActivity::class.java.name }
        ActivityScenario.launch<Activity>(shadowOf(app).nextStartedActivity).use {
            shows(hasText(button))
            compose.onNodeWithText(button).performClick()
        }
    }

    /** The app's Calls tab lists a call with [name] whose row reads out [status]. */
    private fun logShows(name: String, status: String) {
        compose.onAllNodes(hasText("Звонки")).onFirst().performClick()
        shows(hasText(name) and hasContentDescription(status, substring = true))
    }

    /** Both sides see the call connected: the app's call screen runs its timer and [peer] is talking. */
    private fun connected(peer: Peer) {
        shows(TIMER)
        until { peer.calls.state.value.phase == CallPhase.Talking }
    }

    /** [peer]'s own calls log (the stub's history, as the app reads it) holds the answered call. */
    private fun assertLogged(peer: Peer, direction: String) {
        val call = rest("GET", "/calls/history", peer.token).getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(direction, "completed"), listOf(call.getString("direction"), call.getString("status")))
    }

    @Test
    fun incomingCallRingsIsAcceptedAndEndsInBothLogs() {
        val (anna, chat) = peer(1, "Anna")
        launchSignedIn(1) {
            ring(anna, chat, "Принять")
            connected(anna)

            anna.calls.toggleMute()
            shows(hasText("Микрофон собеседника выключен"))
            anna.calls.hangUp()
            gone(hasText("Завершить"))

            logShows("Anna Test", "Входящий")
        }
        assertLogged(anna, "outgoing")
    }

    @Test
    fun callStartedInTheAppConnectsMutesAndHangsUp() {
        val (boris, chat) = peer(2, "Boris")
        scope.launch {
            boris.socket.events.first { it.name == "call:ongoing" }
            boris.calls.acceptIncoming(chat, "Me Test", video = false, direct = true)
        }
        launchSignedIn(2) { scenario ->
            shows(hasText("Boris Test"))
            compose.onNodeWithText("Boris Test").performClick()
            shows(hasContentDescription("Аудиозвонок"))
            compose.onNode(hasContentDescription("Аудиозвонок")).performClick()
            connected(boris)

            compose.onNodeWithText("Откл. звук").performClick()
            until { boris.calls.state.value.peers.singleOrNull()?.remoteMuted == true }
            compose.onNodeWithText("Завершить").performClick()
            until { !boris.calls.summary.value.active }

            gone(hasText("Завершить"))
            scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            logShows("Boris Test", "Исходящий")
        }
        assertLogged(boris, "incoming")
    }

    @Test
    fun declinedCallShowsAsMissed() {
        val (carl, chat) = peer(3, "Carl")
        launchSignedIn(3) {
            ring(carl, chat, "Отклонить")
            until { !carl.calls.summary.value.active }
            logShows("Carl Test", "Пропущенный")
        }
    }

    /** E5: group info's call button opens the member picker, and only the members left picked are called. */
    @Test
    fun groupInfoCallsOnlyPickedMembers() {
        val me = register("+70000000410", "Me", "calls4").getJSONObject("user").getString("id")
        val (dina, egor) = listOf("Dina", "Egor").mapIndexed { i, name -> register("+7000000041${i + 1}", name) }
        rest("POST", "/chats/group", dina.getString("accessToken"), mapOf("title" to "Hike", "memberIds" to listOf(me, egor.getJSONObject("user").getString("id"))))
        val calls = { user: JSONObject -> rest("GET", "/calls/history", user.getString("accessToken")).getJSONArray("items").length() }
        launchSignedIn(4) {
            shows(hasText("Hike"))
            compose.onNode(hasText("Hike") and hasContentDescription("Hike", substring = true)).performTouchInput { longClick() }
            compose.onNodeWithText("Данные группы").performClick()
            shows(hasText("Звонок"))
            compose.onNodeWithText("Звонок").performClick()
            // Everyone starts picked; Egor is left out.
            shows(hasText("Позвонить (2)"))
            compose.onNode(hasText("Egor Test") and isToggleable()).performClick()
            compose.onNodeWithText("Позвонить (1)").performClick()
            shows(hasText("Завершить"))
            compose.onNodeWithText("Завершить").performClick()
            // The call ends unanswered and the stub records it for those it rang.
            until { calls(dina) == 1 }
        }
        assertEquals(0, calls(egor))
    }

    companion object {
        const val TIMEOUT = 30_000L
        const val PASSWORD = "secret123"
        /** The call screen's status line shows the talk timer, which runs only while the call is connected. */
        private val TIMER = SemanticsMatcher("shows a call timer") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("""\d\d:\d\d""").matches(it.text) }
        } and hasAnySibling(hasContentDescription("Свернуть звонок"))

        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

package ru.garsario.garsario

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.testing.AppSession
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.StubUser
import ru.garsario.garsario.testing.signIn

/** The launcher opens MainActivity; signed out it shows the sign-in screen, and signing in opens the home shell. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch(): ActivityScenario<Activity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        return ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    private fun signIn() {
        compose.signIn("admin", "admin12345")
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Чаты")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A1. */
    @Test
    fun signInOpensHomeShell() {
        launch().use {
            signIn()
            compose.onNodeWithText("Звонки").assertExists()
        }
    }

    /** A1: an admin with open reports sees their count on the Settings tab. */
    @Test
    fun settingsTabCountsOpenReports() {
        val rita = StubUser.register("rita", "Рита", "+70000000011")
        runBlocking {
            val safety = rita.retrofit.create(SafetyApi::class.java)
            repeat(2) { safety.report(buildJsonObject { put("targetType", "user"); put("targetId", rita.id); put("reason", "spam") }) }
        }
        launch().use {
            signIn()
            compose.waitUntil(TIMEOUT) {
                compose.onAllNodes(hasText("Настройки") and hasContentDescription("Новых: 2")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /** The stub's access tokens live 3 s: the next request after that refreshes the pair and the session goes on. */
    @Test
    fun expiredTokenIsRefreshed() {
        launch().use {
            signIn()
            val tokens = ApplicationProvider.getApplicationContext<XionApp>().tokens
            val signedIn = tokens.accessToken()
            Thread.sleep(3_500)
            compose.onNodeWithText("Лента").performClick()
            compose.waitUntil(TIMEOUT) { tokens.accessToken().let { it != null && it != signedIn } }
            compose.onNodeWithText("Звонки").assertExists()
        }
    }

    /** C12: the global search opened from the chats tab finds a message the stub holds; its hit opens the chat at it. */
    @Test
    fun globalSearchFindsAMessage() {
        AppSession(shared = stub.server).use { s ->
            runBlocking {
                assertTrue(s.auth.login("admin", "admin12345"))
                val api = s.retrofit.create(ChatsApi::class.java)
                val chatId = api.createGroup(buildJsonObject { put("title", "Семья") })["id"]!!.jsonPrimitive.content
                api.send(chatId, buildJsonObject { put("text", "Встречаемся у бабушки в субботу") })
                repeat(30) { api.send(chatId, buildJsonObject { put("text", "Сообщение $it") }) }
                // Twelve newer chats: the app fetches ahead only the newest twelve, so the hit's chat is never opened before.
                repeat(12) { api.send(api.createGroup(buildJsonObject { put("title", "Чат $it") })["id"]!!.jsonPrimitive.content, buildJsonObject { put("text", "Привет") }) }
                s.auth.logout()
            }
        }
        launch().use {
            signIn()
            compose.onNodeWithContentDescription("Поиск по сообщениям").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("бабушки")
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("бабушки", substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasText("бабушки", substring = true) and !hasSetTextAction()).onFirst().performClick()
            // Thirty messages down from the hit, the chat scrolls up to it: the one after it shows.
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Сообщение 0")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    companion object {
        const val TIMEOUT = 30_000L

        // Runs before the application is created, so its startup already talks to the stub.
        @get:ClassRule @JvmStatic val stub = StubServerRule(mapOf("STUB_ACCESS_TTL_SECONDS" to "3"))
    }
}

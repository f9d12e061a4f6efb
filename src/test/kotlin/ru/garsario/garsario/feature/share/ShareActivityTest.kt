/*
 * Shares text into the app and checks it lands in the chat picked on the share screen. First, a
 * separate AppSession on the class's shared server creates a group chat as admin and signs out.
 * Then ShareActivity is launched directly with a text/plain ACTION_SEND intent, signs in on its
 * own screen, and the chat is picked and the text sent. A second fresh session reads the chat's
 * messages through ChatsApi to confirm delivery. The screen is fixed at 360×800 dp.
 */
package ru.garsario.garsario.feature.share

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.testing.AppSession
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.signIn

/** A8: text shared into the app goes, after signing in, to the chat picked on the share screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ShareActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun sharedTextIsSentToThePickedChat() {
        // The chat id is kept for the final check; the session logs out before it is closed.
        val chatId = AppSession(shared = stub.server).use { s ->
            runBlocking {
                assertTrue(s.auth.login("admin", "admin12345"))
                s.retrofit.create(ChatsApi::class.java).createGroup(buildJsonObject { put("title", "Семья") })["id"]!!.jsonPrimitive.content
                    .also { s.auth.logout() }
            }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // setClass targets ShareActivity directly, so no chooser or intent resolution is involved.
        val send = Intent(Intent.ACTION_SEND).setClass(context, ShareActivity::class.java)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Смотрите, какой закат")
        ActivityScenario.launch<ShareActivity>(send).use {
            compose.signIn("admin", "admin12345")
            // The chat list arrives from the server after sign-in, so the test waits for the
            // chat's title before clicking.
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Семья")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Семья").performClick()
            compose.onNodeWithText("Отправить").performClick()
            // The server is queried only once "Отправлено" is shown, so the send has finished.
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Отправлено")).fetchSemanticsNodes().isNotEmpty() }
            AppSession(shared = stub.server).use { s ->
                runBlocking {
                    assertTrue(s.auth.login("admin", "admin12345"))
                    val api = s.retrofit.create(ChatsApi::class.java)
                    // single fails unless exactly one message reached the chat, catching both a
                    // lost send and a repeated one.
                    assertEquals("Смотрите, какой закат", api.messages(chatId).single()["text"]!!.jsonPrimitive.content)
                }
            }
        }
    }

    companion object {
        const val TIMEOUT = 30_000L

        /**
         * One server per test class, shared by the seeding session, the activity and the checking
         * session.
         */
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

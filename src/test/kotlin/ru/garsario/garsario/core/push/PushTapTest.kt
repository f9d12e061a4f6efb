package ru.garsario.garsario.core.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.auth.ui.toRequestBody
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.testing.AppSession
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.signIn

/** A5 + A4: a message push handed to the app's messaging service shows a notification whose tap opens that chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PushTapTest {
    // The v2 rule runs effects on a queued dispatcher, as the app runs them on the main thread: the chat
    // route that PushTaps sends from a background thread is then not navigated to on that thread.
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun notificationTapOpensTheChat() {
        // Anna writes to a group she shares with admin.
        val push = AppSession(shared = stub.server).use { s ->
            runBlocking {
                assertTrue(s.auth.login("admin", "admin12345"))
                val admin = s.auth.state.value.user!!.id
                s.auth.logout()
                val form = RegisterFields(phone = "+7 (916) 555-07-07", lastName = "Петрова", firstName = "Анна", password = "secret1")
                assertTrue(s.auth.register(form.toForm(RuPhoneMask::toE164, acceptTerms = true).toRequestBody()))
                val api = s.retrofit.create(ChatsApi::class.java)
                val chat = api.createGroup(buildJsonObject { put("title", "Семья"); put("memberIds", buildJsonArray { add(admin) }) })
                val chatId = chat["id"]!!.jsonPrimitive.content
                val messageId = api.send(chatId, buildJsonObject { put("text", "Ужин в семь") })["id"]!!.jsonPrimitive.content
                val anna = s.auth.state.value.user!!.id
                s.auth.logout()
                mapOf(
                    "type" to "message", "chatId" to chatId, "messageId" to messageId, "senderId" to anna, "senderName" to "Анна",
                    "xion_title" to "Анна", "xion_body" to "Ужин в семь",
                )
            }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric starts no content provider by itself, so WorkManager's own initializer never runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.signIn("admin", "admin12345")
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Чаты")).fetchSemanticsNodes().isNotEmpty() }

            Robolectric.setupService(XionMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("app").setData(push).build())
            val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
            compose.waitUntil(TIMEOUT) { notifications.allNotifications.isNotEmpty() }
            ActivityScenario.launch<Activity>(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent).close()

            // The chat screen's composer, with Anna's message above it; the tapped notification is gone.
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasSetTextAction() and hasText("Сообщение")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("Ужин в семь", substring = true)).assertExists()
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    companion object {
        const val TIMEOUT = 30_000L

        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

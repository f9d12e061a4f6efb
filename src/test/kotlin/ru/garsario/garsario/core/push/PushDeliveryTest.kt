/*
 * The first test sets up a real message between two accounts on the stub. It then hands that
 * message's push to an XionMessagingService whose PushRouter holds a real ChatNotifications and a
 * DeliveryReporter built on the session's API and tokens. The shown notification is read back from
 * Robolectric's NotificationManager shadow, and the chat's read state on the server shows the
 * delivery. The second test drives ChatNotifications alone with two lines from one chat and checks
 * that the earlier line keeps the other side's name.
 */
package ru.garsario.garsario.core.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import dagger.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.badge.AppBadge
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.auth.ui.toRequestBody
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.testing.AppSession

/** A5: a pushed message handed to XionMessagingService shows a notification, and its delivery reaches the sender. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushDeliveryTest {
    /**
     * Each test instance gets a new AppSession, which is closed in tearDown.
     */
    private val app = AppSession()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() = app.close()

    @Test
    fun pushedMessageIsShownAndReportedDelivered() = runBlocking {
        val api = app.retrofit.create(ChatsApi::class.java)
        // The masked phone goes through toE164, and the same account later signs in as
        // +79165550505.
        val form = RegisterFields(phone = "+7 (916) 555-05-05", lastName = "Петрова", firstName = "Анна", password = "secret1")
        assertTrue(app.auth.register(form.toForm(RuPhoneMask::toE164, acceptTerms = true).toRequestBody()))
        val anna = app.auth.state.value.user!!.id
        // The message has to come from another account, so the admin signs in to open the chat and
        // send it.
        app.auth.logout()
        assertTrue(app.auth.login("admin", "admin12345"))
        val chatId = api.createDirect(buildJsonObject { put("userId", anna) })["id"]!!.jsonPrimitive.content
        val messageId = api.send(chatId, buildJsonObject { put("text", "Привет") })["id"]!!.jsonPrimitive.content
        // Anna signs in again before the push arrives, so the delivery report goes out with her
        // tokens.
        app.auth.logout()
        assertTrue(app.auth.login("+79165550505", "secret1"))

        val service = XionMessagingService()
        // The call handler is a Lazy that throws, so the test fails if the message push is routed
        // to it.
        service.router = PushRouter(
            AppBadge(context),
            ChatNotifications(context, NotificationChannels(context), { null }, { null }, { null }, flowOf(emptyList()), flowOf(emptyList()), scope, System::currentTimeMillis),
            Lazy { error("no call here") },
            CallLog(context, scope, Dispatchers.IO),
            DeliveryReporter(api, app.tokens),
        )
        val data = mapOf("type" to "message", "chatId" to chatId, "messageId" to messageId, "senderId" to "admin", "senderName" to "Админ")
        // The routing fields and the xion_title and xion_body display fields are merged into one
        // data map.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(data + mapOf("xion_title" to "Админ", "xion_body" to "Привет")).build())

        // single fails unless exactly one notification is shown.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Привет", shown.extras.getCharSequence("android.text").toString())
        app.auth.logout()
        assertTrue(app.auth.login("admin", "admin12345"))
        // The admin reads the state at once, with no waiting, so the delivery report must already
        // have reached the stub by the time onMessageReceived returned.
        assertNotNull(api.readState(chatId)["peerDeliveredAt"]?.jsonPrimitive?.content)
    }

    /** A line shown before the sender was known stays the other side's in the conversation that the next message opens. */
    @Test
    fun earlierLineIsNotShownAsTheUsersOwn() = runBlocking {
        val notifications = ChatNotifications(context, NotificationChannels(context), { null }, { null }, { null }, flowOf(emptyList()), flowOf(emptyList()), scope, System::currentTimeMillis)
        // The first line carries no sender id or name, like a push that arrived before the sender
        // was known.
        notifications.showMessage(PushMessage.ChatMessage(chatId = "c1", title = "Анна", body = "Привет"))
        notifications.showMessage(PushMessage.ChatMessage(chatId = "c1", title = "Анна", body = "Как дела?", senderId = "anna", senderName = "Анна"))

        // Both lines land in the one notification for chat c1.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The earliest message in the MessagingStyle keeps Анна as its person, so it is not shown
        // as the user's own line.
        val earlier = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!.messages.first()
        assertEquals("Привет", earlier.text.toString())
        assertEquals("Анна", earlier.person?.name?.toString())
    }
}

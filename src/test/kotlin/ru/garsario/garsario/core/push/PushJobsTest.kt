/*
 * The first test registers a device token for a new account against the stub, then shows that a
 * second account's attempt to bind the same token is refused with 409. The other tests call
 * PushParser.parse directly, without any network. Each passes a push data map plus the
 * notification's title and body, then checks which PushMessage comes back and with which defaults,
 * or that null comes back when the payload lacks what a case needs.
 */
package ru.garsario.garsario.core.push

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.auth.ui.toRequestBody
import ru.garsario.garsario.testing.AppSession

/** A6 (register the device for push) against the stub, and the push payload rules A5 and F2 rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushJobsTest {
    private val app = AppSession()

    @After
    fun tearDown() = app.close()

    @Test
    fun newTokenIsRegisteredForTheSignedInAccount() = runBlocking {
        val form = RegisterFields(phone = "+7 (916) 555-06-06", lastName = "Петрова", firstName = "Анна", password = "secret1")
        // register leaves Anna signed in, so the device registration below uses her tokens.
        assertTrue(app.auth.register(form.toForm(RuPhoneMask::toE164, acceptTerms = true).toRequestBody()))
        DeviceRegistration(app.retrofit.create(DevicesApi::class.java), app.tokens).register("fcm-a6")
        app.auth.logout()

        // The token now belongs to Anna: another account cannot bind it.
        assertTrue(app.auth.login("admin", "admin12345"))
        try {
            // The bind is sent with the admin's current epoch; fail throws an AssertionError,
            // which the HttpException catch does not swallow.
            app.retrofit.create(PushBindingApi128::class.java)
                .bind(PushBindingRequest128("fcm-a6"), RequestSessionEpoch(app.tokens.sessionEpoch))
            fail("bound to another account")
        } catch (e: HttpException) {
            assertEquals(409, e.code())
        }
    }

    @Test
    fun messagePushNamesItsChatAndTarget() {
        val m = PushParser.parse(
            mapOf("type" to "message", "chatId" to "c1", "messageId" to "m1", "senderId" to "u2", "chatAvatarUrl" to "/a.png"),
            "Анна", null,
        ) as PushMessage.ChatMessage
        // The title Анна comes from the second argument, and the null body falls back to
        // DEFAULT_MESSAGE.
        assertEquals(PushMessage.ChatMessage("c1", "Анна", PushParser.DEFAULT_MESSAGE, "u2", null, null, "/a.png", "m1"), m)
        // A message id with a slash is no target.
        val bad = PushParser.parse(mapOf("type" to "message", "chatId" to "c1", "messageId" to "a/b"), "t", "b")
        assertNull((bad as PushMessage.ChatMessage).messageId)
        // Without a chat id it falls back to a plain notification.
        assertEquals(PushMessage.Other("message", null, "t", "b", null), PushParser.parse(mapOf("type" to "message"), "t", "b"))
        // With a chat id but neither a title nor a body, the parser returns null.
        assertNull(PushParser.parse(mapOf("type" to "message", "chatId" to "c1"), null, null))
    }

    @Test
    fun callPushesNeedARoom() {
        val call = PushParser.parse(
            mapOf("type" to "call", "roomId" to "r1", "callId" to "k", "callerName" to "  ", "video" to "true", "callerAvatarUrl" to "/c.png"),
            null, null,
        )
        // The blank callerName gives DEFAULT_CALLER, and the video string true becomes true.
        assertEquals(PushMessage.IncomingCall("r1", "k", null, PushParser.DEFAULT_CALLER, true, "/c.png"), call)
        // A call push without a roomId parses to null.
        assertNull(PushParser.parse(mapOf("type" to "call", "callId" to "k"), null, null))
        // A blank title and a null body both take the missed-call defaults.
        val missed = PushParser.parse(mapOf("type" to "missed_call", "chatId" to "c1"), " ", null) as PushMessage.MissedCall
        assertEquals(PushParser.DEFAULT_MISSED_TITLE to PushParser.DEFAULT_MISSED_BODY, missed.title to missed.body)
    }
}

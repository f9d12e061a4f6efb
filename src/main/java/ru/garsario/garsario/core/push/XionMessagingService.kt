/*
 * Receives Firebase Cloud Messaging events. It rewrites raw intents before the base class handles
 * them and registers new tokens only while a user is signed in. It also routes incoming data
 * messages to PushRouter. Message handling blocks the service thread for at most 15 seconds, and
 * failures are only logged.
 */
package ru.garsario.garsario.core.push

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls

@AndroidEntryPoint
class XionMessagingService : Hilt_XionMessagingService() {
    @Inject lateinit var devices: DeviceRegistration
    @Inject lateinit var incoming: IncomingCalls
    @Inject lateinit var router: PushRouter
    @Inject lateinit var tokens: TokenStorage
    @Inject lateinit var scope: CoroutineScope

    override fun onCreate() {
        super.onCreate()
        incoming.start()
    }

    override fun handleIntent(intent: Intent) {
        // The rewrite runs before super.handleIntent so the base class sees the changed intent. If
        // it fails, the intent goes on unchanged.
        try { PushIntentRewriter.rewrite(intent) } catch (e: Exception) { Log.w(TAG, "пуш не переделан: ${e.javaClass.simpleName}") }
        super.handleIntent(intent)
    }

    override fun onNewToken(token: String) {
        // With no access token, the new token is not registered at this point.
        if (tokens.accessToken() == null) return
        scope.launch { devices.register(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        // Fields from the data payload take precedence over the notification block for title and
        // body.
        val title = d["xion_title"] ?: message.notification?.title
        val body = d["xion_body"] ?: message.notification?.body
        try {
            // обработка синхронная, но ограничена по времени
            runBlocking {
                // On timeout, withTimeoutOrNull returns null and the message is dropped without a
                // log entry.
                withTimeoutOrNull(HANDLE_TIMEOUT_MS) { router.handle(d, title, body) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "пуш не обработан: ${e.javaClass.simpleName}")
        }
    }
    private companion object { const val TAG = "XionPush"; const val HANDLE_TIMEOUT_MS = 15_000L }
}

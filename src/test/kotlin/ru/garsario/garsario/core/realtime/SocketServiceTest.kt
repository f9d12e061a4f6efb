/*
 * Signs in through a fresh AppSession and builds a SocketService over the session's bare client,
 * its token store and the shared origin routing. It then connects with the access token and waits
 * up to 20 seconds for a Reconnected event. The test checks that the event's epoch equals the
 * token store's session epoch and that the socket reports itself connected. Each test gets its own
 * session, closed afterwards.
 */
package ru.garsario.garsario.core.realtime

import android.app.Application
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.testing.AppSession

/**
 * The realtime link: the socket picks its route by probing the origins, connects through its own
 * transport with the access token and announces the connection as a typed event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocketServiceTest {
    private lateinit var app: AppSession

    @Before
    fun setUp() {
        app = AppSession()
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun signedInSocketConnectsThroughTheProbedRoute() = runBlocking {
        assertTrue(app.auth.login("admin", "admin12345"))
        val socket = SocketService(app.bare, app.tokens, OriginRouting133.shared)
        try {
            withTimeout(20_000) {
                // UNDISPATCHED starts the collector at once, so it is already collecting events
                // before connect runs and the Reconnected event emitted by connecting is seen.
                val connected = async(start = CoroutineStart.UNDISPATCHED) { socket.events.first { it is SocketEvent.Reconnected } }
                socket.connect(app.tokens.accessToken()!!)
                assertEquals(app.tokens.sessionEpoch, connected.await().originEpoch084)
            }
            assertTrue(socket.isConnected)
        } finally {
            // In finally, so a timeout or failed assertion still drops the connection.
            socket.disconnect()
        }
    }
}

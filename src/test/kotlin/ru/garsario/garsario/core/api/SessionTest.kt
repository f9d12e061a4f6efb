package ru.garsario.garsario.core.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.runtime.RuntimeApi
import ru.garsario.garsario.core.storage.migration.AndroidFlutterEspBackend
import ru.garsario.garsario.core.storage.migration.AndroidKeystoreAesKeyUnwrapper
import ru.garsario.garsario.core.storage.migration.FlutterSecureStoragePrefs
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.testing.AndroidKeyStoreStandIn
import ru.garsario.garsario.testing.StubServer

/**
 * Sign-in and the session behind every authorized call, against the backend stand-in, with the
 * network stack assembled as [NetworkModule] assembles it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    private lateinit var stub: StubServer
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var tokens: TokenStore
    private lateinit var retrofit: retrofit2.Retrofit
    private lateinit var auth: AuthRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Access tokens live one second, so a test can outlast one.
        stub = StubServer(mapOf("STUB_ACCESS_TTL_SECONDS" to "1"))
        val context = ApplicationProvider.getApplicationContext<Application>()
        tokens = TokenStore(
            context,
            FlutterSecureStoragePrefs(context, AndroidFlutterEspBackend(context), AndroidKeystoreAesKeyUnwrapper(context), Dispatchers.IO),
        )
        val events = SessionEvents()
        val bare = NetworkModule.provideBareClient(OriginRouting133.shared)
        val prefix = NetworkModule.provideApiPrefix()
        val client = NetworkModule.provideApiClient(
            bare,
            AuthHeaderInterceptor(tokens),
            TokenAuthenticator(TokenRefresher(tokens, events, bare, prefix)),
            AccountBlockInterceptor(tokens, events),
        )
        retrofit = NetworkModule.provideRetrofit(client, prefix)
        auth = AuthRepository(retrofit.create(AuthApi::class.java), tokens, events, emptySet(), scope)
    }

    @After
    fun tearDown() {
        scope.cancel()
        stub.close()
    }

    @Test
    fun signInThenExpiredTokenIsRefreshedAndTheCallRepeated() = runBlocking {
        assertTrue(auth.login("admin", "admin12345"))
        assertEquals(AuthStatus.Authenticated, auth.state.value.status)
        val signedIn = tokens.snapshot()

        Thread.sleep(2_100)
        val me = retrofit.create(AuthApi::class.java).me()

        assertEquals("admin", me.login)
        val now = tokens.snapshot()
        assertNotEquals(signedIn.access, now.access)
        assertNotEquals(signedIn.refresh, now.refresh)
        assertEquals(signedIn.epoch, now.epoch)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() = runBlocking {
        assertFalse(auth.login("admin", "not-the-password"))
        assertEquals("Неверный логин или пароль", auth.state.value.error)
        assertEquals(null, tokens.accessToken())
    }

    @Test
    fun requestOfAnEndedSessionIsNotSent() = runBlocking {
        assertTrue(auth.login("admin", "admin12345"))
        val ended = RequestSessionEpoch(tokens.sessionEpoch)
        auth.logout()
        assertTrue(auth.login("admin", "admin12345"))

        val refused = runCatching { retrofit.create(RuntimeApi::class.java).features("android", 283, ended) }
        assertTrue(refused.exceptionOrNull() is IOException)
        assertEquals("stale_request_session", refused.exceptionOrNull()?.message)
    }
}

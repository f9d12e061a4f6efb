package ru.garsario.garsario.core.api

import android.app.Application
import java.io.IOException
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
import ru.garsario.garsario.core.runtime.RuntimeApi
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.testing.AppSession

/**
 * Sign-in and the session behind every authorized call, against the backend stand-in, with the
 * network stack assembled as [NetworkModule] assembles it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    // Access tokens live one second, so a test can outlast one.
    private lateinit var app: AppSession
    private val tokens get() = app.tokens
    private val auth get() = app.auth

    @Before
    fun setUp() {
        app = AppSession(mapOf("STUB_ACCESS_TTL_SECONDS" to "1"))
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun signInThenExpiredTokenIsRefreshedAndTheCallRepeated() = runBlocking {
        assertTrue(auth.login("admin", "admin12345"))
        assertEquals(AuthStatus.Authenticated, auth.state.value.status)
        val signedIn = tokens.snapshot()

        Thread.sleep(2_100)
        val me = app.retrofit.create(AuthApi::class.java).me()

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

        val refused = runCatching { app.retrofit.create(RuntimeApi::class.java).features("android", 283, ended) }
        assertTrue(refused.exceptionOrNull() is IOException)
        assertEquals("stale_request_session", refused.exceptionOrNull()?.message)
    }
}

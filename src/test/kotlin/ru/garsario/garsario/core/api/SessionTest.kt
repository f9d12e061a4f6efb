/*
 * Each test runs sign-in, token refresh, session epochs, a ban and logout through a fresh
 * AppSession, which supplies the token store, the auth layer and a Retrofit instance against a
 * stub server started with a two-second access lifetime. setUp builds that session before every
 * test and tearDown closes it, so every test starts from its own session and stub. The ban and
 * logout checks also talk to the stub with a plain OkHttpClient, outside the app's network stack,
 * either to act as an admin on another device or to replay a refresh token the app has already
 * given up.
 */
package ru.garsario.garsario.core.api

import android.app.Application
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import retrofit2.HttpException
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
    // Access tokens live two seconds (whole seconds from their issue), so a test can outlast one.
    private lateinit var app: AppSession
    /**
     * These are getters rather than initialized vals because an initializer would read app while
     * the instance is built, before setUp assigns the lateinit, and that read would throw.
     */
    private val tokens get() = app.tokens
    private val auth get() = app.auth

    @Before
    fun setUp() {
        app = AppSession(mapOf("STUB_ACCESS_TTL_SECONDS" to "2"))
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun signInThenExpiredTokenIsRefreshedAndTheCallRepeated() = runBlocking {
        assertTrue(auth.login("admin", "admin12345"))
        assertEquals(AuthStatus.Authenticated, auth.state.value.status)
        val signedIn = tokens.snapshot()

        // Sleeping 3.1 s rather than just over 2 s leaves a margin of about a second, because the
        // lifetime is counted in whole seconds.
        Thread.sleep(3_100)
        // This call goes out with the expired access token, so it returns the admin only if the
        // stack refreshes the pair and repeats the call.
        val me = app.retrofit.create(AuthApi::class.java).me()

        assertEquals("admin", me.login)
        val now = tokens.snapshot()
        // The refresh rotates both tokens but keeps the epoch, so it continues the same session
        // rather than opening a new one.
        assertNotEquals(signedIn.access, now.access)
        assertNotEquals(signedIn.refresh, now.refresh)
        assertEquals(signedIn.epoch, now.epoch)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() = runBlocking {
        assertFalse(auth.login("admin", "not-the-password"))
        assertEquals("Неверный логин или пароль", auth.state.value.error)
        // A refused login leaves no access token stored.
        assertEquals(null, tokens.accessToken())
    }

    @Test
    fun requestOfAnEndedSessionIsNotSent() = runBlocking {
        assertTrue(auth.login("admin", "admin12345"))
        // This is the first session's epoch, taken before logout; the second login below gets
        // another epoch, so this marker belongs to an ended session.
        val ended = RequestSessionEpoch(tokens.sessionEpoch)
        auth.logout()
        assertTrue(auth.login("admin", "admin12345"))

        // The call is tagged with the ended epoch, and the stack refuses it with an IOException
        // whose message is stale_request_session rather than with an HTTP error.
        val refused = runCatching { app.retrofit.create(RuntimeApi::class.java).features("android", 283, ended) }
        assertTrue(refused.exceptionOrNull() is IOException)
        assertEquals("stale_request_session", refused.exceptionOrNull()?.message)
    }

    @Test
    fun bannedAccountEndsTheSessionWithTheServersNotice() = runBlocking {
        assertTrue(auth.register(buildJsonObject {
            put("phone", "+79160000001"); put("firstName", "Иван"); put("lastName", "Петров")
            put("password", "secret1"); put("acceptTerms", true)
        }))
        // Registration signs the new account in, so its id is already in the auth state.
        val userId = auth.state.value.user!!.id
        // The ban is made outside the app, so the app learns of it only from its next call.
        banAsAdmin(userId)

        val refused = runCatching { app.retrofit.create(AuthApi::class.java).me() }.exceptionOrNull()

        // The cast fails the test if anything other than an HttpException is thrown, or if nothing
        // is thrown.
        assertEquals(403, (refused as HttpException).code())
        // The session may end only after me() has thrown, so the test waits up to five seconds for
        // the Banned notice instead of reading the state at once.
        withTimeout(5_000) { auth.state.first { it.endNotice == SessionEnd.Banned } }
        assertEquals(AuthStatus.Unauthenticated, auth.state.value.status)
        assertEquals(AccountBlockRules.BANNED_MESSAGE, auth.state.value.endMessage)
        assertEquals(null, tokens.accessToken())
    }

    @Test
    fun logOutEndsTheSessionHereAndOnTheServer() = runBlocking {
        assertTrue(auth.login("admin", "admin12345"))
        // The refresh token is kept so it can be replayed after logout.
        val refresh = tokens.refreshToken()!!

        auth.logout()

        assertEquals(AuthStatus.Unauthenticated, auth.state.value.status)
        assertEquals(null, tokens.accessToken())
        // A bare client carries none of the app's interceptors, so the old refresh token is
        // replayed as it is; the 401 shows the server revoked it on logout.
        val reuse = OkHttpClient().newCall(
            Request.Builder().url("${app.stub.url}/api/auth/refresh")
                .post("""{"refreshToken":"$refresh"}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.code }
        assertEquals(401, reuse)
    }

    /** What the admin does from another device: signs in and blocks [userId]. */
    private fun banAsAdmin(userId: String) {
        // A client of its own keeps the admin's tokens out of the app's token store, so the
        // registered user's session stays in place.
        val http = OkHttpClient()
        val json = "application/json".toMediaType()
        val login = http.newCall(
            Request.Builder().url("${app.stub.url}/api/auth/login")
                .post("""{"identifier":"admin","password":"admin12345"}""".toRequestBody(json)).build(),
        ).execute().use { xionJson.parseToJsonElement(it.body!!.string()).jsonObject }
        val token = login["accessToken"]!!.jsonPrimitive.content
        http.newCall(
            Request.Builder().url("${app.stub.url}/api/admin/users/$userId/active")
                .header("Authorization", "Bearer $token")
                .post("""{"isActive":false}""".toRequestBody(json)).build(),
        ).execute().use { check(it.isSuccessful) }
    }
}

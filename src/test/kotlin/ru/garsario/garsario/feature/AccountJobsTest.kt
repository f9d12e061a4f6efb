package ru.garsario.garsario.feature

import android.app.Application
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.api.SessionEnd
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.auth.ui.toRequestBody
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsViewModel
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository
import ru.garsario.garsario.testing.AppSession

/**
 * Account jobs against the backend stand-in, through the app's own repositories and form rules:
 * a notification toggle (L4) and deleting the account (B8).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountJobsTest {
    private lateinit var app: AppSession
    /**
     * A getter, not a stored value, because app is replaced before each test and is still
     * uninitialized when the instance is built.
     */
    private val auth get() = app.auth
    /**
     * Lazy so the repository is first built inside a test, after setUp has assigned app; reading
     * app at construction would throw.
     */
    private val users by lazy { UsersRepository(app.retrofit.create(UsersApi::class.java), auth, JsonDiskCache.disabled()) }
    /**
     * Its digits come back as +79165550102 in the sign-in that must fail after deletion.
     */
    private val form = RegisterFields(phone = "+7 (916) 555-01-02", lastName = "Петрова", firstName = "Анна", password = "secret1")

    @Before
    fun setUp() {
        app = AppSession()
    }

    @After
    fun tearDown() = app.close()

    private suspend fun register() = auth.register(form.toForm(RuPhoneMask::toE164, acceptTerms = true).toRequestBody())

    @Test
    fun notificationToggleIsSavedOnTheServer() = runBlocking {
        assertTrue(register())
        val model = NotificationsSettingsViewModel(auth, users)
        // A newly registered user starts with call notifications on.
        assertEquals(true, model.flags.value["calls"])

        model.set("calls", false)
        val api = app.retrofit.create(AuthApi::class.java)
        var saved: Boolean? = null
        // The save runs asynchronously, so this polls up to 50 times about 100 ms apart. Each
        // round idles the Robolectric main looper so that queued main-thread work runs.
        for (i in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            // Any missing level of settings.notifications.calls gives null, which keeps the loop
            // going.
            saved = api.me().settingsObject?.get("notifications")?.jsonObject?.get("calls")?.jsonPrimitive?.boolean
            if (saved == false) break
            Thread.sleep(100)
        }
        assertEquals(false, saved)
        assertEquals(false, model.flags.value["calls"])
    }

    @Test
    fun deletedAccountEndsTheSessionWithTheDeletedNotice() = runBlocking {
        assertTrue(register())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val safety = SafetyRepository(
            app.retrofit.create(SafetyApi::class.java), app.retrofit.create(AuthApi::class.java), auth,
            ReportedContent({ emptySet() }, {}), SocketService(app.bare, app.tokens, OriginRouting133.shared), scope,
        )

        // Deleting must sign the session out with the Deleted notice, and the old password must
        // then be refused.
        assertTrue(safety.deleteAccount() is SafetyResult.Ok)
        assertEquals(AuthStatus.Unauthenticated, auth.state.value.status)
        assertEquals(SessionEnd.Deleted, auth.state.value.endNotice)
        assertFalse(auth.login("+79165550102", "secret1"))
    }
}

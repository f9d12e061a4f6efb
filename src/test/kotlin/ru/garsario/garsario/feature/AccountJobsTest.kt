package ru.garsario.garsario.feature

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.auth.ui.toRequestBody
import ru.garsario.garsario.feature.auth.ui.validate
import ru.garsario.garsario.feature.profile.data.ProfileEdit
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository
import ru.garsario.garsario.testing.AppSession

/**
 * Account jobs against the backend stand-in, through the app's own repositories and form rules:
 * registering (B2), editing the profile (L3) and changing the password (L6).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountJobsTest {
    private lateinit var app: AppSession
    private val auth get() = app.auth
    private val users by lazy { UsersRepository(app.retrofit.create(UsersApi::class.java), auth, JsonDiskCache.disabled()) }
    private val form = RegisterFields(phone = "+7 (916) 555-01-02", lastName = "Петрова", firstName = "Анна", password = "secret1")

    @Before
    fun setUp() {
        app = AppSession()
    }

    @After
    fun tearDown() = app.close()

    private suspend fun register() = auth.register(form.toForm(RuPhoneMask::toE164, acceptTerms = true).toRequestBody())

    @Test
    fun newUserRegistersAndAnEmptyPasswordIsRefused() = runBlocking {
        assertEquals("Минимум 6 символов", form.copy(password = "").validate(RuPhoneMask::isComplete).password)

        assertTrue(register())
        assertEquals(AuthStatus.Authenticated, auth.state.value.status)
        auth.logout()
        assertTrue(auth.login("+79165550102", "secret1"))
        assertEquals("Анна", auth.state.value.user?.firstName)
    }

    @Test
    fun editedProfileIsSavedOnTheServer() = runBlocking {
        assertTrue(register())
        val edit = ProfileEdit("Петрова", "Мария", "", "Ивановна", "female", "unspecified", null, false, "Пишу письма")
        users.updateProfile(edit.toBody())

        val me = app.retrofit.create(AuthApi::class.java).me()
        assertEquals("Мария", me.firstName)
        assertEquals("Ивановна", me.middleName)
        assertEquals("Мария", auth.state.value.user?.firstName)
    }

    @Test
    fun changedPasswordSignsInAndTheOldOneNoLonger() = runBlocking {
        assertTrue(register())
        users.changePassword("secret1", "secret2")
        auth.logout()

        assertFalse(auth.login("+79165550102", "secret1"))
        assertEquals("Неверный логин или пароль", auth.state.value.error)
        assertTrue(auth.login("+79165550102", "secret2"))
    }
}

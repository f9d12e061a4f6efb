package ru.garsario.garsario.feature

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.ui.RegisterFields
import ru.garsario.garsario.feature.auth.ui.RuPhoneMask
import ru.garsario.garsario.feature.auth.ui.toForm
import ru.garsario.garsario.feature.auth.ui.toRequestBody
import ru.garsario.garsario.feature.auth.ui.validate
import ru.garsario.garsario.feature.profile.data.ProfileEdit
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.feature.themes.data.ThemeRepository
import ru.garsario.garsario.feature.themes.data.ThemeSelector
import ru.garsario.garsario.feature.themes.data.ThemesApi
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository
import ru.garsario.garsario.testing.AppSession

/**
 * Account jobs against the backend stand-in, through the app's own repositories and form rules:
 * registering (B2), editing the profile (L3), changing the password (L6) and switching the theme (L9).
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

    @Test
    fun chosenThemeIsAppliedAndRememberedOnTheServer() = runBlocking {
        assertTrue(auth.login("admin", "admin12345"))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val context = ApplicationProvider.getApplicationContext<Application>()
        val local = LocalSettings(context, scope)
        val controller = ThemeController(context, local, scope)
        val repo = ThemeRepository(app.retrofit.create(ThemesApi::class.java), controller, JsonDiskCache.disabled())
        val selector = ThemeSelector(repo, controller, auth, users, local, scope)
        val mint = repo.create("Мята", buildJsonObject { put("mode", "light"); put("primary", "#2E9E7A"); put("background", "#F1FBF7") })

        val list = repo.list()
        val group = ThemePairs.groups(list).single { it.light?.id == mint.id }
        assertTrue(selector.choose(group, list).await())

        assertEquals(group.key, controller.pair.value.key)
        assertEquals(mint.id, app.retrofit.create(AuthApi::class.java).me().themeId)
    }
}

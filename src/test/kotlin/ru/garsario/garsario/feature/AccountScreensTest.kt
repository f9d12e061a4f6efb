package ru.garsario.garsario.feature

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garsario.garsario.feature.devices.scan.LinkScanViewModel
import ru.garsario.garsario.testing.StubServerRule

/**
 * Account jobs through MainActivity against the stub: registering (B2), editing the profile (L3),
 * switching the theme (L9), changing the password (L6) and linking a computer (L8).
 */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch(body: (ActivityScenario<ComponentActivity>) -> Unit) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<ComponentActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            try {
                waitFor(hasText("Войти"))
                body(it)
            } catch (e: Throwable) {
                println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
                throw e
            }
        }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, text: String) {
        val node = compose.onNode(hasSetTextAction() and hasText(label))
        runCatching { node.performScrollTo() }
        node.performTextInput(text)
    }

    // The innermost clickable node that shows [text] (rows keep their text in a merged child).
    private fun tap(text: String) {
        val matcher = hasClickAction() and (hasText(text) or hasAnyDescendant(hasText(text)))
        waitFor(matcher)
        val node = compose.onAllNodes(matcher).onLast()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun signIn(login: String, password: String) {
        type("Телефон или логин", login)
        type("Пароль", password)
        tap("Войти")
        waitFor(hasText("Настройки"))
    }

    @Test
    fun newUserRegistersAndAnEmptyPasswordIsRefused() = launch {
        tap("Создать аккаунт")
        waitFor(hasText("Регистрация"))
        type("Телефон", "9165550111")
        type("Фамилия", "Петрова")
        type("Имя", "Анна")
        compose.onNode(hasText("Я принимаю", substring = true)).performScrollTo().performClick()
        tap("Создать аккаунт")
        waitFor(hasText("Минимум 6 символов"))

        type("Пароль", "secret1")
        tap("Создать аккаунт")
        waitFor(hasText("Настройки"))
        assertEquals("Анна", me(token("+79165550111", "secret1"))["firstName"]!!.jsonPrimitive.content)
    }

    @Test
    fun editedProfileIsSavedOnTheStub() = launch {
        register("+79165550112", "Иван")
        signIn("+79165550112", "secret1")
        tap("Настройки")
        tap("Профиль, фамилии и древо")
        tap("Личные данные")
        compose.onNode(hasSetTextAction() and hasText("Иван")).performTextReplacement("Пётр")
        type("Отчество", "Ильич")
        tap("Сохранить")
        waitFor(hasText("Профиль сохранён"))

        val me = me(token("+79165550112", "secret1"))
        assertEquals("Пётр", me["firstName"]!!.jsonPrimitive.content)
        assertEquals("Ильич", me["middleName"]!!.jsonPrimitive.content)
    }

    @Test
    fun switchedThemeIsAppliedAndSavedOnTheStub() = launch {
        val mint = call("themes", """{"name":"Мята","palette":{"mode":"light","primary":"#2E9E7A","background":"#F1FBF7"}}""",
            token("admin", "admin12345"))["id"]!!.jsonPrimitive.content
        register("+79165550113", "Олег")
        signIn("+79165550113", "secret1")
        tap("Настройки")
        tap("Оформление")
        waitFor(hasText("Мята"))
        tap("Мята")
        tap("Всегда тёмная")

        compose.waitUntil(TIMEOUT) { me(token("+79165550113", "secret1"))["settings"].toString().contains("\"dark\"") }
        assertEquals(mint, me(token("+79165550113", "secret1"))["themeId"]!!.jsonPrimitive.content)
    }

    @Test
    fun changedPasswordSignsInWithTheNewOne() = launch {
        register("+79165550114", "Нина")
        signIn("+79165550114", "secret1")
        tap("Настройки")
        tap("Безопасность")
        tap("Сменить пароль")
        type("Текущий пароль", "secret1")
        type("Новый пароль (мин. 6)", "secret2")
        tap("Сменить")
        waitFor(hasText("Пароль изменён"))
        compose.onNodeWithContentDescription("Назад").performClick()
        tap("Выйти")
        tap("Выйти из аккаунта")
        waitFor(hasText("Войти"))

        signIn("+79165550114", "secret2")
    }

    /** The admin panel, opened from the settings, is titled as the panel, not as the settings it left. */
    @Test
    fun adminPanelIsTitledAsThePanel() = launch {
        signIn("admin", "admin12345")
        tap("Настройки")
        tap("Админ-панель")
        waitFor(hasText("Родовое наследие"))
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Оформление")).fetchSemanticsNodes().isEmpty() }
        waitFor(hasText("Админ-панель"))
    }

    /** L8: the scan screen starts CameraX (unconfigured, it threw as the screen opened); a code issued as the computer links it. */
    @Test
    fun codeIssuedAsTheComputerLinksIt() = launch { scenario ->
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        // The computer's program asks for a code and shows it as a QR.
        val qr = call("stub/link-codes", """{"name":"Рабочий ноутбук"}""")["qr"]!!.jsonPrimitive.content
        register("+79165550115", "Вера")
        signIn("+79165550115", "secret1")
        tap("Настройки")
        tap("Связанные устройства")
        tap("Привязать устройство")
        waitFor(hasText("Наведите камеру", substring = true))
        // The camera is a device: what its analyzer reads from the QR goes to the scan screen's model.
        compose.waitUntil(TIMEOUT) { scanModels(scenario).isNotEmpty() }
        scanModels(scenario).single().onScanned(qr)
        // Back on the list of linked devices, with the scan screen's news and the computer just signed in.
        waitFor(hasText(LinkScanViewModel.DONE_TEXT))
        waitFor(hasText("Рабочий ноутбук"))
    }

    /** A tap on the photo time slider of «Статусы» (press and release in one go) saves the time it shows. */
    @Test
    fun tappedStatusPhotoTimeIsSavedOnTheStub() = launch {
        signIn("admin", "admin12345")
        tap("Настройки")
        // The settings row, not the home tab of the same name: it shows the time as well.
        val row = hasClickAction() and hasText("Статусы") and hasText(" с · ", substring = true)
        waitFor(row)
        compose.onNode(row).performScrollTo().performClick()
        val slider = hasContentDescription("Показ фото в «Статусах»")
        waitFor(slider)
        // The middle of the track over 2..30 s.
        compose.onNode(slider).performTouchInput { click(center) }
        waitFor(hasText("16 с"))

        compose.waitUntil(TIMEOUT) { call("settings/public")["statusPhotoSeconds"]!!.jsonPrimitive.content == "16" }
    }

    /** The view models of the open screens, kept by the navigation's view model in the activity. */
    private fun scanModels(scenario: ActivityScenario<ComponentActivity>): List<LinkScanViewModel> {
        var found = emptyList<LinkScanViewModel>()
        scenario.onActivity { activity ->
            val nav = activity.viewModelStore.let { s -> s.keys().map { s[it]!! } }.single { it.javaClass.simpleName == "NavControllerViewModel" }
            val stores = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<*, *>
            found = stores.values.flatMap { s -> (s as ViewModelStore).keys().map { s[it] } }.filterIsInstance<LinkScanViewModel>()
        }
        return found
    }

    companion object {
        const val TIMEOUT = 30_000L
        private val http = OkHttpClient()

        // Runs before the application is created, so its startup already talks to the stub.
        @get:ClassRule @JvmStatic val stub = StubServerRule()

        private fun call(path: String, body: String? = null, token: String? = null): JsonObject {
            val request = Request.Builder().url(stub.server.url + "/api/" + path)
                .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            return http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        }

        fun register(phone: String, firstName: String) = call(
            "auth/register",
            """{"phone":"$phone","lastName":"Петров","firstName":"$firstName","password":"secret1","acceptTerms":true}""",
        )

        fun token(login: String, password: String) =
            call("auth/login", """{"identifier":"$login","password":"$password"}""")["accessToken"]!!.jsonPrimitive.content

        fun me(token: String) = call("users/me", token = token)
    }
}

/*
 * Checks family creation through CreateFamilyViewModel on a fresh AppSession. setUp points
 * Dispatchers.Main at an UnconfinedTestDispatcher and builds one SocketService that every
 * FamiliesRepository here shares. tearDown cancels the scope, closes the session and restores
 * Main. The test registers Борис Орлов, asks for a family named Смирнов and expects a refusal.
 */
package ru.garsario.garsario.feature.families

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.families.data.FamiliesApi
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel
import ru.garsario.garsario.testing.AppSession

/**
 * Families against the backend stand-in, through the view models the screens use: a family under
 * another surname than the user's own is refused.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FamiliesFlowTest {
    private lateinit var app: AppSession
    private lateinit var socket: SocketService
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        // Set before the session and view models exist, so work dispatched to Main runs at once.
        // tearDown restores the real Main.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        app = AppSession()
        socket = SocketService(app.bare, app.tokens, OriginRouting133.shared)
    }

    @After
    fun tearDown() {
        scope.cancel()
        app.close()
        Dispatchers.resetMain()
    }

    /**
     * Returns the first value matching p, or fails with a timeout after 15 seconds.
     */
    private suspend fun <T> Flow<T>.await(p: (T) -> Boolean): T = withTimeout(15_000) { first(p) }

    /** A fresh repository for the account now signed in, as after a sign-in in the app. */
    private fun families() = FamiliesRepository(app.retrofit.create(FamiliesApi::class.java), socket, scope)

    /**
     * No sign-out follows, so the view model reads this user's last name.
     */
    private suspend fun register(login: String, first: String, last: String) = assertTrue(
        app.auth.register(buildJsonObject {
            // The phone ends in seven characters of the login's hash, zero-padded on the left: a
            // hash of 1234 gives "+79990001234".
            put("phone", "+7999${login.hashCode().toString().takeLast(7).padStart(7, '0')}"); put("firstName", first)
            put("lastName", last); put("password", "secret12"); put("login", login)
        }),
    )

    @Test
    fun aFamilyUnderAnotherSurnameIsRefused() = runBlocking {
        register("boris", "Борис", "Орлов")
        val create = CreateFamilyViewModel(families(), app.auth)
        assertEquals("Орлов", create.userLastName)
        // "Смирнов" differs from the user's "Орлов".
        create.create("Смирнов", "")
        assertEquals(
            CreateFamilyViewModel.Outcome.Failed("Создать можно только свою фамилию (совпадающую с вашей)"),
            create.outcomes.await { true },
        )
        // Saving is cleared after the refusal.
        assertEquals(false, create.saving.value)
        // A fresh repository asks the server, and the empty list shows that nothing was created.
        assertTrue(families().fetchMine().isEmpty())
    }
}

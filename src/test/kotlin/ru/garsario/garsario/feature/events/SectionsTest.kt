/*
 * Exercises events, polls and announcements, each test on a fresh AppSession in which setUp
 * registers anna and boris and signs out after each. Tests switch accounts with signIn and build
 * repositories through events() and polls() on the session's Retrofit, the shared IO scope and the
 * disabled disk cache. Screens are hosted in a bare activity by show and awaited with awaitText.
 * Moderation is done as the admin through ModerationApi, and tearDown cancels the scope before
 * closing the session.
 */
package ru.garsario.garsario.feature.events

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.feature.announcements.data.AnnouncementsApi
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository
import ru.garsario.garsario.feature.events.data.EventsApi
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.feature.moderation.data.ModerationApi
import ru.garsario.garsario.feature.voting.data.PollsApi
import ru.garsario.garsario.feature.voting.data.PollsRepository
import ru.garsario.garsario.feature.events.ui.EventDetailsScreen
import ru.garsario.garsario.feature.events.ui.EventDetailsViewModel
import ru.garsario.garsario.feature.events.ui.EventsArchiveScreen
import ru.garsario.garsario.feature.events.ui.EventsArchiveViewModel
import ru.garsario.garsario.feature.voting.ui.CreatePollScreen
import ru.garsario.garsario.feature.voting.ui.PollDetailsScreen
import ru.garsario.garsario.feature.voting.ui.PollDetailsViewModel
import ru.garsario.garsario.feature.voting.ui.CreatePollViewModel
import ru.garsario.garsario.testing.AppSession

/**
 * Events, polls and announcements against the backend stand-in: through
 * their screens and view models where those are in the build, else through the repositories on the
 * app's network stack. Anna and Boris are plain users; the admin moderates what they send.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionsTest {
    /**
     * The rule launches nothing itself. show supplies the activity whose content it queries.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: AppSession
    /**
     * Shared by every repository in the test. The SupervisorJob keeps one failing child from
     * cancelling the rest, and tearDown cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val disk = JsonDiskCache.disabled()

    @Before
    fun setUp() = runBlocking {
        app = AppSession()
        register("anna", "+79160000011")
        register("boris", "+79160000012")
    }

    @After
    fun tearDown() {
        scope.cancel()
        app.close()
    }

    /**
     * Asserts that registration succeeds, then signs out. The first name is the login capitalised,
     * so "anna" becomes "Anna" and screens show "Anna Тестова".
     */
    private suspend fun register(login: String, phone: String) {
        assertTrue(app.auth.register(buildJsonObject {
            put("login", login); put("phone", phone); put("firstName", login.replaceFirstChar { it.uppercase() })
            put("lastName", "Тестова"); put("password", "secret1"); put("acceptTerms", true)
        }))
        app.auth.logout()
    }

    /**
     * Signs out first, so the login replaces whichever account was active. The admin has its own
     * password; any other login uses "secret1".
     */
    private suspend fun signIn(login: String) {
        app.auth.logout()
        assertTrue(app.auth.login(login, if (login == "admin") "admin12345" else "secret1"))
    }

    private fun <T> api(type: Class<T>): T = app.retrofit.create(type)
    /**
     * Returns a new repository on each call, so tests call it again after switching accounts. The
     * flow arguments are an empty flow and a single null.
     */
    private fun events() = EventsRepository(api(EventsApi::class.java), emptyFlow(), flowOf(null), scope, disk)
    private fun polls() = PollsRepository(api(PollsApi::class.java), emptyFlow(), flowOf(null), scope, disk)

    /**
     * Boris's event waits for moderation and stays hidden from Anna until the admin approves it.
     * Anna's "going" answer then shows on Boris's details screen.
     */
    @Test
    fun eventWaitsForModerationThenOthersAnswerIt() = runBlocking<Unit> {
        signIn("boris")
        // Truncated to whole seconds, so the later equality with the stored start does not depend
        // on sub-second precision.
        val startsAt = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        val created = events().create("Пикник", "У реки", "Парк", startsAt, null)
        assertTrue(created.pendingApproval)

        signIn("anna")
        // Before approval, the event is missing from Anna's list.
        assertTrue(events().refresh(null).none { it.id == created.id })

        signIn("admin")
        api(ModerationApi::class.java).approve("events", created.id)

        signIn("anna")
        val repo = events()
        // single() also checks that the event now appears exactly once.
        assertEquals(startsAt, repo.refresh(null).single { it.id == created.id }.startsAt)
        repo.rsvp(created.id, Rsvp.Going.key)
        assertEquals(Rsvp.Going.key, repo.refresh(null).single { it.id == created.id }.myRsvp)

        signIn("boris")
        val vm = EventDetailsViewModel(events())
        show { EventDetailsScreen(created.id, onBack = {}, vm = vm) }
        // Anna's single "going" answer makes the count 1.
        awaitText("Пойдут · 1")
        compose.onNodeWithText("Anna Тестова").assertExists()
        compose.onNodeWithText("Парк").assertExists()
    }

    /**
     * Builds a ComponentActivity through Robolectric's lifecycle and sets the composable as its
     * content, where the empty compose rule finds it.
     */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    /**
     * Waits up to 30 seconds for a node with exactly this text.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Boris fills in the poll form and sets a deadline through the date and time dialogs. Because
     * he is a plain user, the poll goes to moderation, where the admin finds it with a non-empty
     * closesAt.
     */
    @Test
    fun pollFromTheFormWithADeadlineGoesToTheModerator() {
        runBlocking { signIn("boris") }
        // Set by onBack, which the form calls once the moderation notice is dismissed.
        var closed = false
        val vm = CreatePollViewModel(polls(), ActiveFamily())
        show { CreatePollScreen(null, onBack = { closed = true }, vm = vm) }
        compose.onNode(hasSetTextAction() and hasText("Вопрос *")).performTextInput("Во сколько встречаемся?")
        compose.onNode(hasSetTextAction() and hasText("Вариант 1")).performTextInput("В 10")
        compose.onNode(hasSetTextAction() and hasText("Вариант 2")).performTextInput("В 12")
        // Tapping "Без срока" opens the date dialog. Its ОК opens the time dialog, and that
        // dialog's ОК sets the deadline.
        compose.onNodeWithText("Без срока").performScrollTo().performClick()
        compose.onNodeWithText("ОК").performClick()
        awaitText("Выберите время")
        compose.onNodeWithText("ОК").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Выберите время")).fetchSemanticsNodes().isEmpty() }
        // Once a deadline is set, the "Без срока" label is gone.
        compose.onNodeWithText("Без срока").assertDoesNotExist()
        // A semantics click: after the dialog windows Robolectric's touch does not reach the form.
        compose.onNodeWithText("Создать голосование").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        awaitText("Отправлено модератору")
        compose.onNodeWithText("Понятно").performClick()
        compose.waitUntil(30_000) { closed }

        val pending = runBlocking {
            signIn("admin")
            api(ModerationApi::class.java).pending("polls")
        }
        // The pending list holds exactly this one poll.
        assertEquals(listOf("Во сколько встречаемся?"), pending.map { it["question"]!!.jsonPrimitive.content })
        assertTrue(pending.single()["closesAt"]!!.jsonPrimitive.content.isNotEmpty())
    }

    /**
     * The admin creates and archives an event, then restores it from the archive screen, and it is
     * back in the active list.
     */
    @Test
    fun archivedEventIsRestoredFromTheArchive() {
        // Built before signIn, but its calls are made only afterwards.
        val repo = events()
        runBlocking {
            signIn("admin")
            val id = repo.create("Собрание", null, null, Instant.now().plus(1, ChronoUnit.DAYS), null).id
            repo.archive(id)
        }
        val vm = EventsArchiveViewModel(repo)
        show { EventsArchiveScreen(onBack = {}, onNavigate = {}, vm = vm) }
        awaitText("Собрание")
        compose.onNodeWithText("Восстановить").performClick()
        // Restoring the only archived event empties the archive.
        awaitText("Архив пуст")
        // The active list holds exactly the restored event.
        assertEquals(listOf("Собрание"), runBlocking { repo.refresh(null) }.map { it.title })
    }

    /**
     * Two users vote, one for an existing option and one with custom text. Both votes are counted
     * in the tally and shown per voter.
     */
    @Test
    fun pollVotesAndOwnAnswerAreCounted() = runBlocking<Unit> {
        signIn("admin")
        val closes = LocalDateTime.now().plusDays(3)
        val poll = polls().create("Куда поедем?", listOf("Море", "Горы"), true, true, closes, null)
        // The admin's own poll is published without moderation.
        assertFalse(poll.pendingApproval)

        signIn("boris")
        val borisPolls = polls()
        borisPolls.refresh(null)
        borisPolls.vote(poll.id, optionId = poll.options.first { it.text == "Горы" }.id)

        signIn("anna")
        val annaPolls = polls()
        annaPolls.refresh(null)
        // A custom answer adds "Дача" as an option carrying Anna's one vote.
        annaPolls.vote(poll.id, customText = "Дача")
        // Read from the cache with no further refresh, so the vote's result is already in it.
        val seen = annaPolls.cached(null)!!.single { it.id == poll.id }

        // Two votes in all: Boris on "Горы" and Anna on "Дача", with none on "Море".
        assertEquals(2, seen.total)
        assertEquals(mapOf("Море" to 0, "Горы" to 1, "Дача" to 1), seen.options.associate { it.text to it.count })
        // Anna's own answer is the custom option.
        assertEquals(seen.options.single { it.text == "Дача" }.id, seen.myOptionId)
        val vm = PollDetailsViewModel(annaPolls)
        show { PollDetailsScreen(poll.id, onBack = {}, vm = vm) }
        // Each voter is described as first name, "Тестова" and the chosen option. Boris got the
        // same last name from register.
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Anna Тестова: Дача", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Boris Тестова: Горы", substring = true)).assertExists()
    }

    /**
     * Boris's announcement stays unapproved until the admin approves it. After that, Anna's list
     * shows it with Boris as author.
     */
    @Test
    fun proposedAnnouncementIsReadByOthersOnceApproved() = runBlocking {
        signIn("boris")
        val proposed = AnnouncementsRepository(api(AnnouncementsApi::class.java), disk).create("Сбор в субботу", null)
        assertFalse(proposed.approved)

        signIn("admin")
        api(ModerationApi::class.java).approve("announcements", proposed.id)

        signIn("anna")
        val list = AnnouncementsRepository(api(AnnouncementsApi::class.java), disk).list(null)
        // Anna's list holds only this announcement, by "Boris Тестова".
        assertEquals(listOf("Boris Тестова: Сбор в субботу"), list.map { "${it.authorName}: ${it.text}" })
    }
}

/*
 * Runs the app end to end under Robolectric, for a family of the stub's admin and a new member B.
 * Every test first builds a Family, which sets up the family and B's approved membership over each
 * user's own Retrofit session. It then calls openFamilyChat, which launches the launcher activity,
 * signs one user into the UI and opens the family hub before running the test body. Inside the
 * body, click, createFab and hubChip drive the screens, and all three wait through waitFor. Server
 * state is read or changed through a Peer, and the stub class rule must be up before the
 * application starts.
 */
package ru.garsario.garsario.feature.events

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garsario.garsario.feature.announcements.data.AnnouncementsApi
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.events.data.EventsApi
import ru.garsario.garsario.feature.families.data.FamiliesApi
import ru.garsario.garsario.feature.reads.data.ReadsApi
import ru.garsario.garsario.feature.voting.data.PollsApi
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.StubUser
import ru.garsario.garsario.testing.signIn

/**
 * J1–J3, J7, J8, J10, D24, D25 and the section read marks through MainActivity against the stub: a family of the
 * stub's admin (A) and a new member B. One of them drives the app's screens from the family chat's
 * hub; the other acts through the app's own API interfaces with a session of its own.
 */
@RunWith(RobolectricTestRunner::class)
class FamilySectionsTest {
    /**
     * An empty rule launches nothing itself. The semantics trees it queries belong to the activity
     * that openFamilyChat starts with ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** A user with an access token of its own (not the app's token store), calling the app's Retrofit APIs. */
    private class Peer(user: StubUser) {
        val families: FamiliesApi = user.retrofit.create(FamiliesApi::class.java)
        val events: EventsApi = user.retrofit.create(EventsApi::class.java)
        val polls: PollsApi = user.retrofit.create(PollsApi::class.java)
        val reads: ReadsApi = user.retrofit.create(ReadsApi::class.java)
        val chats: ChatsApi = user.chats
        val announcements: AnnouncementsApi = user.retrofit.create(AnnouncementsApi::class.java)
    }

    /** A family of the admin with B as an approved member; its chat is titled [name]. */
    private class Family(val name: String) {
        /**
         * Made from the clock so each test gets its own member. A nanoTime ending in 789012345
         * gives the login "b789012345".
         */
        val login = "b" + System.nanoTime() % 1_000_000_000
        val admin = Peer(StubUser.login("admin", "admin12345"))
        /**
         * The phone takes the login's last seven characters, zero-padded on the left: "b789012345"
         * gives "+79169012345".
         */
        val b = Peer(StubUser.register(login, "Boris", "+7916" + login.takeLast(7).padStart(7, '0')))
        /**
         * Runs in the constructor, so the family is ready before any screen opens. The order
         * matters: the admin creates and approves the family, B asks to join, and the admin
         * approves that request. single() fails unless exactly one request is pending.
         */
        val id: String = runBlocking {
            val id = admin.families.create(buildJsonObject { put("name", name) }).str("id")
            admin.families.approveFamily(id)
            b.families.join(id, buildJsonObject { put("message", "") })
            admin.families.approveMembership(admin.families.requests(id).single().str("id"))
            id
        }
    }

    /**
     * Polls condition until it holds or TIMEOUT runs out. On any failure it prints the semantics
     * tree of every root under the what label, or the printing error's own text if printing fails.
     * It then rethrows the original failure, so the test still fails with it.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        try {
            compose.waitUntil(TIMEOUT) { condition() }
        } catch (e: Throwable) {
            println("=== $what\n" + runCatching { compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }.getOrElse { it.toString() })
            throw e
        }
    }

    /**
     * Checks the merged tree once, without waiting. The match is exact by default, so
     * "Голосования" does not match "Голосования · 1" unless substring is set.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for a clickable node with exactly this text. If several nodes match, the first one is
     * clicked.
     */
    private fun click(text: String) {
        waitFor(text) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    }

    /** The section's floating button ("Создать" unless [label]): its label is left out of the merged tree, so it is found unmerged. */
    private fun createFab(label: String = "Создать") {
        // Unlike click, this requires no click action on the matched node. onNode then fails if
        // the label appears more than once.
        waitFor(label) { compose.onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(label), useUnmergedTree = true).performClick()
    }

    /** A chip of the family hub, scrolled into its row first. */
    private fun hubChip(text: String) {
        // The hub's chip row is the scrollable node that contains the "Голосования" chip. The row
        // is scrolled to bring the wanted chip into view before click waits for it.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Голосования", substring = true))).performScrollToNode(hasText(text))
        click(text)
    }

    /** Launches the app, signs in as [login] and opens the family's chat from the chats list. */
    private fun openFamilyChat(family: Family, login: String, password: String, run: (back: () -> Unit) -> Unit) {
        // Starts the app through its launcher intent, as a user would. The !! fails the test if
        // the package has no launch activity.
        val context = ApplicationProvider.getApplicationContext<Context>()
        // use closes the scenario when run returns or throws, so each test ends with its activity
        // torn down.
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { scenario ->
            compose.signIn(login, password)
            waitFor("family chip") { shown(family.name, substring = true) }
            // Dismisses a "Позже" prompt if it is up at this moment. This is checked once and not
            // awaited.
            if (shown("Позже")) compose.onNodeWithText("Позже").performClick()
            click(family.name)
            waitFor("family hub") { shown("Голосования", substring = true) }
            // The back lambda handed to the body presses back through the activity's
            // OnBackPressedDispatcher, run via onActivity.
            run { scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() } }
        }
    }

    /**
     * The admin creates the event in the form and B answers "going" through the API. The admin
     * then finds B's answer on the event's details.
     */
    @Test
    fun familyEventShowsBsAnswerToA() {
        val family = Family("Семья Событий")
        openFamilyChat(family, "admin", "admin12345") { back ->
            click("Мероприятия")
            createFab()
            compose.onNode(hasSetTextAction() and hasText("Название *")).performTextInput("Пикник")
            compose.onNode(hasSetTextAction() and hasText("Место")).performTextInput("У реки")
            // scrollTo brings the submit button into view, and the semantics click invokes its
            // action directly.
            compose.onNodeWithText("Создать мероприятие").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            // Polled through B's session, so this also shows the new event is visible to B.
            waitFor("event stored") { runBlocking { family.b.events.list(family.id) }.any { it.str("title") == "Пикник" } }
            // single() expects this to be the family's only event.
            val eventId = runBlocking { family.b.events.list(family.id) }.single().str("id")
            runBlocking { family.b.events.rsvp(eventId, buildJsonObject { put("rsvp", "going") }) }

            // Waits until the new-event form has closed before navigating away.
            waitFor("back in the calendar") { !shown("Новое мероприятие") }
            back()
            back()
            click("Лента")
            // The feed's events filter is found by content description, not text. The first
            // clickable match is used.
            compose.onAllNodes(hasContentDescription("Мероприятия") and hasClickAction())[0].performClick()
            waitFor("event card") { shown("Пикник") }
            compose.onNodeWithContentDescription("Ещё").performClick()
            click("Подробности")
            // One "going" answer, B's, makes the count 1.
            waitFor("B's answer") { shown("Пойдут · 1") }
            compose.onNodeWithText("Boris Тестов").assertExists()
        }
    }

    /**
     * The admin creates a two-option poll and B votes "Горы" over the API. The admin then votes
     * "Море" by tapping it and sees each option at half.
     */
    @Test
    fun familyPollShowsBsVoteInTheTally() {
        val family = Family("Семья Голосов")
        openFamilyChat(family, "admin", "admin12345") {
            click("Голосования")
            createFab()
            compose.onNode(hasSetTextAction() and hasText("Вопрос *")).performTextInput("Куда поедем?")
            compose.onNode(hasSetTextAction() and hasText("Вариант 1")).performTextInput("Море")
            compose.onNode(hasSetTextAction() and hasText("Вариант 2")).performTextInput("Горы")
            compose.onNodeWithText("Создать голосование").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            waitFor("poll stored") { runBlocking { family.b.polls.list(family.id) }.isNotEmpty() }
            val poll = runBlocking { family.b.polls.list(family.id) }.single()
            // The option id is looked up by its text. single() fails if no option, or more than
            // one, is titled "Горы".
            val mountains = poll["options"]!!.jsonArray.map { it.jsonObject }.single { it.str("text") == "Горы" }.str("id")
            runBlocking { family.b.polls.vote(poll.str("id"), buildJsonObject { put("optionId", mountains) }) }

            waitFor("poll card") { compose.onAllNodes(hasContentDescription("Море")).fetchSemanticsNodes().isNotEmpty() }
            // Tapping the option on the card casts the admin's vote, which makes the total two
            // votes.
            compose.onNode(hasContentDescription("Море")).performClick()
            waitFor("tally") {
                // Looks for a node whose description holds both the option's share and its count.
                // With B on "Горы" and the admin on "Море", each option has 1 of 2 votes, which is
                // 50.
                compose.onAllNodes(hasContentDescription("Горы. 50", substring = true) and hasContentDescription("1 голос", substring = true))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasContentDescription("Море. 50", substring = true) and hasContentDescription("Ваш голос", substring = true)).assertExists()
        }
    }

    /**
     * A poll created before B signs in is counted as unread on B's hub chip. The count goes away
     * once B opens the section.
     */
    @Test
    fun sectionUnreadDropsOnceBOpensIt() {
        val family = Family("Семья Счётчиков")
        // Created through the admin's API before the app starts, so the first hub B sees already
        // carries the unread count.
        runBlocking {
            family.admin.polls.create(buildJsonObject {
                put("question", "Когда соберёмся?"); put("familyId", family.id)
                put("options", buildJsonArray { add("Утром"); add("Вечером") })
            })
        }
        openFamilyChat(family, family.login, "secret12") { back ->
            click("Голосования · 1")
            waitFor("voting section") { shown("Когда соберёмся?") }
            back()
            // The plain label must be back, with no counted variant of it left.
            waitFor("hub without unread") { shown("Голосования") && !shown("Голосования · ", substring = true) }
            // The server agrees: B's unread count under the "voting" key is 0. The !! fails if
            // that key is missing.
            assertEquals(0, runBlocking { family.b.reads.unread() }["voting"]!!.jsonPrimitive.int)
        }
    }

    /**
     * B, a plain member, opens the voting section's proposals and lands in its chat, which is
     * recognised by its hint text.
     */
    @Test
    fun proposalsOpenTheSectionsChat() {
        val family = Family("Семья Предложений")
        openFamilyChat(family, family.login, "secret12") {
            click("Голосования")
            compose.onNodeWithContentDescription("Предложения").performClick()
            waitFor("proposals chat") { shown("Предложите вопрос для голосования", substring = true) }
        }
    }

    /**
     * B proposes an announcement in the family's proposals chat before the app starts. The admin
     * publishes it from that chat, then sees it in the section after a pull to refresh.
     */
    @Test
    fun proposalIsPublishedFromTheProposalsChat() {
        val family = Family("Семья Объявлений")
        runBlocking {
            // B's proposals chat is the one whose systemKey is "announcements". Chats without that
            // key do not match, and single() fails unless exactly one does.
            val proposals = family.b.chats.myChats().single { it["systemKey"]?.jsonPrimitive?.content == "announcements" }.str("id")
            family.b.chats.send(proposals, buildJsonObject { put("text", "Собрание в субботу") })
        }
        openFamilyChat(family, "admin", "admin12345") { back ->
            click("Объявления")
            compose.onNodeWithContentDescription("Предложения").performClick()
            waitFor("proposal") { compose.onAllNodes(hasText("Собрание в субботу") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            // A semantics long click opens the message's actions without a touch gesture.
            compose.onAllNodes(hasText("Собрание в субботу") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
            click("Опубликовать")
            // Checked through B's API, with no family filter.
            waitFor("published") { runBlocking { family.b.announcements.list() }.any { it.str("text") == "Собрание в субботу" } }
            back()
            // Ready once the proposals chat is gone and a scrollable list is on screen.
            waitFor("announcements section") {
                !shown("Предложения участников", substring = true) && compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty()
            }
            // Pulled down, the section reloads.
            compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown(startY = height / 4f, endY = height.toFloat(), durationMillis = 500) }
            waitFor("in the section") { shown("Собрание в субботу") }
        }
    }

    /**
     * B creates the subgroup "Кузены" over the API. The admin opens the tree and then the subgroup
     * from hub chips, and a message sent there reaches the server.
     */
    @Test
    fun hubOpensTheTreeAndASubgroup() {
        val family = Family("Семья Ветвей")
        val subgroup = runBlocking {
            family.b.chats.createSubgroup(buildJsonObject { put("familyId", family.id); put("title", "Кузены") }).str("id")
        }
        openFamilyChat(family, "admin", "admin12345") { back ->
            hubChip("Древо")
            // The tree's title joins "Древо" with the family name.
            waitFor("family tree") { shown("Древо · Семья Ветвей") }
            back()
            hubChip("Кузены")
            // The message field is the text-input node whose content description is "Сообщение".
            waitFor("subgroup chat") { compose.onAllNodes(hasSetTextAction() and hasContentDescription("Сообщение")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction() and hasContentDescription("Сообщение")).performTextInput("Привет, кузены")
            compose.onNodeWithContentDescription("Отправить").performClick()
            waitFor("message in the subgroup") {
                // The send waits for the main looper, which Robolectric runs only when asked.
                shadowOf(Looper.getMainLooper()).idle()
                // Read back through B's session until the sent text appears.
                runBlocking { family.b.chats.messages(subgroup) }.any { it.str("text") == "Привет, кузены" }
            }
        }
    }

    /**
     * The admin visits the proposals chat and backs out, then publishes an announcement from the
     * section. That announcement must still belong to the family.
     */
    @Test
    fun announcementAfterProposalsCarriesTheFamily() {
        val family = Family("Семья Собраний")
        openFamilyChat(family, "admin", "admin12345") { back ->
            click("Объявления")
            compose.onNodeWithContentDescription("Предложения").performClick()
            waitFor("proposals chat") { shown("Предложения участников", substring = true) }
            // Two back presses leave the proposals chat and the section, so the section is then
            // entered anew from its chip.
            back()
            back()
            click("Объявления")
            createFab("Опубликовать")
            waitFor("new announcement") { shown("Новое объявление") }
            // Restricted to the dialog, so the text typed goes into the field of "Новое
            // объявление".
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Сбор в субботу")
            // The floating button has the same "Опубликовать" label, so only the dialog's button
            // is matched.
            compose.onNode(hasText("Опубликовать") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            // list(family.id) asks for this family's announcements only, so the text turns up only
            // if the announcement carries the family.
            waitFor("family's announcement") { runBlocking { family.b.announcements.list(family.id) }.any { it.str("text") == "Сбор в субботу" } }
        }
    }

    private companion object {
        /**
         * Upper bound in milliseconds for every waitFor: 30 seconds.
         */
        const val TIMEOUT = 30_000L

        /**
         * Reads a key as primitive text. The !! throws if the key is absent, and jsonPrimitive
         * fails on an object or array value.
         */
        fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

        // Runs before the application is created, so its startup already talks to the stub.
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

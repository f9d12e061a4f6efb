package ru.garsario.garsario.feature.chats

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.StubUser

/**
 * C1, C2, C6, C8, C9, E1 through MainActivity against the stub. A is the stub's admin, B and C are
 * registered users; whoever the job belongs to drives the app, the others act through the app's
 * own API classes with their own tokens.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** C8, C9: from «Новый чат» A opens a direct chat with B, then creates a group with B and C; B has both. */
    @Test
    fun aStartsDirectChatAndGroup() {
        signedIn("admin", "admin12345") {
            clickUnmerged("Новый чат")
            compose.onNode(hasSetTextAction()).performTextInput("Бор")
            waitFor(hasText("Борис Тестов", substring = true))
            compose.onNodeWithText("Борис Тестов", substring = true).performClick()
            waitFor(hasContentDescription("Открыть сведения о Борис Тестов"))
            back(it)
            clickUnmerged("Новый чат")
            compose.onNodeWithText("Новая группа").performClick()
            waitFor(hasText("Катя Тестов", substring = true))
            // B may also stand among the frequent contacts above the directory.
            compose.onAllNodesWithText("Борис Тестов", substring = true).onFirst().performClick()
            compose.onAllNodesWithText("Катя Тестов", substring = true).onFirst().performClick()
            // The title field sits above the search the list keeps in view.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onNode(hasSetTextAction() and hasText("Название группы")).performTextInput("Дача")
            clickUnmerged("Создать")
            waitFor(hasText("Дача") and hasText("3 участника"))
        }
        val chats = runBlocking { bob.chats.myChats() }
        assertTrue(chats.any { it.str("type") == "direct" && it.str("peerId") == admin.id })
        assertEquals(3, chats.single { it.str("title") == "Дача" }["membersCount"]!!.jsonPrimitive.int)
    }

    /** C1: B's list shows A's direct chat and group with their unread counts; a new message raises the count live. */
    @Test
    fun bSeesUnreadCountsOfBothChats() {
        val direct = runBlocking { admin.chats.createDirect(buildJsonObject { put("userId", bob.id) }) }.str("id")!!
        val group = groupOf(admin, "Стройка", bob, cat)
        admin.write(direct, "Привет")
        admin.write(direct, "Как дела?")
        admin.write(group, "Когда начинаем?")
        signedIn("bob", "secret12") {
            waitFor(row("Admin Stub", "2"))
            waitFor(row("Стройка", "1"))
            val presence = admin.retrofit.create(ChatScreenApi::class.java)
            // The server has seen B once B's socket joined its rooms, so the next message goes out live.
            compose.waitUntil(TIMEOUT) { runBlocking { presence.presence(bob.id) }["lastSeenAt"] !is JsonNull }
            admin.write(group, "В субботу")
            waitFor(row("Стройка", "2"))
        }
    }

    /** C1: a live message the list refresh it triggers has already counted isn't counted again: the row shows the server's 1. */
    @Test
    fun liveMessageIsCountedOnce() {
        val dina = StubUser.register("dina", "Дина", "+70000000004")
        val direct = runBlocking { admin.chats.createDirect(buildJsonObject { put("userId", dina.id) }) }.str("id")!!
        signedIn("dina", "secret12") {
            waitFor(row("Admin Stub"))
            val presence = admin.retrofit.create(ChatScreenApi::class.java)
            compose.waitUntil(TIMEOUT) { runBlocking { presence.presence(dina.id) }["lastSeenAt"] !is JsonNull }
            admin.write(direct, "Привет")
            // The main thread stays busy a moment, so the refresh the message asks for lands before the live count.
            Thread.sleep(2_000)
            waitFor(row("Admin Stub", "1"))
            assertTrue(runCatching { compose.waitUntil(5_000) { compose.onAllNodes(row("Admin Stub", "2")).fetchSemanticsNodes().isNotEmpty() } }.isFailure)
        }
    }

    /** C2, C6: A pins a chat and it moves to the top; A archives it and it leaves the list for the archive. */
    @Test
    fun aPinsAndArchivesAChat() {
        groupOf(admin, "Гараж", cat)
        groupOf(admin, "Баня", cat)
        signedIn("admin", "admin12345") {
            waitFor(row("Баня"))
            val garage = compose.onNode(hasAnyDescendant(hasText("Гараж")) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))
            compose.runOnIdle { garage.fetchSemanticsNode().config[SemanticsActions.CustomActions].single { it.label == "Закрепить" }.action() }
            compose.waitUntil(TIMEOUT) { top("Гараж") < top("Баня") }
            compose.onNode(row("Гараж")).performTouchInput { longClick() }
            compose.onNodeWithText("В архив").performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(row("Гараж")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Архив").performClick()
            waitFor(row("Гараж"))
        }
    }

    /** E1: the group's info, opened from its row menu, lists its members. */
    @Test
    fun chatInfoListsMembers() {
        groupOf(admin, "Совет", bob, cat)
        signedIn("admin", "admin12345") {
            waitFor(row("Совет"))
            compose.onNode(row("Совет")).performTouchInput { longClick() }
            compose.onNodeWithText("Данные группы").performClick()
            waitFor(hasText("Участники: 3"))
            // The members arrive after the count; the page is one scrolling column, all of it composed.
            for (name in listOf("Admin Stub (вы)", "Борис Тестов", "Катя Тестов")) waitFor(hasText(name))
        }
    }

    private fun signedIn(login: String, password: String, block: (ActivityScenario<Activity>) -> Unit) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            waitFor(hasText("Войти"))
            compose.onNode(hasSetTextAction() and hasText("Телефон или логин")).performTextInput(login)
            compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(password)
            compose.onNodeWithText("Войти").performClick()
            waitFor(hasText("Настройки"))
            block(it)
        }
    }

    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** A chat row: its title, and the unread count when given. */
    private fun row(title: String, unread: String? = null) =
        hasText(title) and hasContentDescription(title, substring = true) and (unread?.let { hasText(it) } ?: SemanticsMatcher("any") { true })

    private fun top(title: String) = compose.onNode(row(title)).fetchSemanticsNode().boundsInRoot.top

    /** Extended FABs keep their label out of the merged tree. */
    private fun clickUnmerged(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

    private fun back(scenario: ActivityScenario<Activity>) {
        scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun groupOf(owner: StubUser, title: String, vararg members: StubUser): String = runBlocking {
        owner.chats.createGroup(buildJsonObject { put("title", title); putJsonArray("memberIds") { members.forEach { add(it.id) } } })
    }.str("id")!!

    private fun StubUser.write(chatId: String, text: String) {
        runBlocking { chats.send(chatId, buildJsonObject { put("text", text) }) }
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    companion object {
        const val TIMEOUT = 30_000L

        @get:ClassRule @JvmStatic val stub = StubServerRule()
        private val admin by lazy { StubUser.login("admin", "admin12345") }
        private val bob by lazy { StubUser.register("bob", "Борис", "+70000000002") }
        private val cat by lazy { StubUser.register("cat", "Катя", "+70000000003") }
    }
}

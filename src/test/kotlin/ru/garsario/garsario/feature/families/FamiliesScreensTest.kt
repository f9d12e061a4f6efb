package ru.garsario.garsario.feature.families

import androidx.activity.ComponentActivity
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.feature.announcements.data.AnnouncementsApi
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.families.data.FamiliesApi
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinSettings
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeApi
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.StubUser
import ru.garsario.garsario.testing.signIn

/**
 * Families through MainActivity against the stub: the user under test drives the screens, the others
 * act through the app's own API interfaces with their own tokens. Each test uses its own surname.
 */
@RunWith(RobolectricTestRunner::class)
class FamiliesScreensTest {
    // v2: composition coroutines resume on the main thread, as on a device (v1's unconfined
    // dispatcher resumes them on the network thread, where navigating throws).
    @get:Rule val compose = createEmptyComposeRule()

    /** An account acting through the app's Retrofit API interfaces with its own access token. */
    private class Peer(user: StubUser) {
        val families: FamiliesApi = user.retrofit.create(FamiliesApi::class.java)
        val users: UsersApi = user.retrofit.create(UsersApi::class.java)
        val chats: ChatsApi = user.retrofit.create(ChatsApi::class.java)
        val tree: FormalTreeApi = user.retrofit.create(FormalTreeApi::class.java)
        val announcements: AnnouncementsApi = user.retrofit.create(AnnouncementsApi::class.java)
    }

    private fun register(login: String, first: String, last: String): Peer =
        Peer(StubUser.register(login, first, "+7999" + (login.hashCode() and 0xfffffff).toString().takeLast(7).padStart(7, '0'), last))

    private fun admin(): Peer = Peer(StubUser.login("admin", "admin12345"))

    /** Creates [surname] as [owner] and returns its id. */
    private fun createFamily(owner: Peer, surname: String): String = runBlocking {
        owner.families.create(buildJsonObject { put("name", surname); put("description", "") })["id"]!!.jsonPrimitive.content
    }

    /** Launches the app, signs in as [login] and runs [block] on the home shell. */
    private fun asUser(login: String, password: String = PASSWORD, block: () -> Unit) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<ComponentActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            scenario = it
            compose.signIn(login, password)
            waitFor(hasText("Чаты"))
            click("Позже") // the start-up prompt about the incoming-call screen
            try {
                block()
            } catch (e: Throwable) {
                println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
                throw e
            }
        }
    }

    private lateinit var scenario: ActivityScenario<ComponentActivity>

    /** The system back button. */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    // The unmerged tree: the extended FAB hides its label from the merged one.
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    // Snackbars are not waited for: the test clock may run past them at once.
    private fun waitGone(m: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) = click(hasText(text))

    private fun click(m: SemanticsMatcher) {
        waitFor(m)
        // Scrolled into view first where it sits in a scrolling column below the small screen's edge.
        compose.onAllNodes(m, useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Settings tab → profile card → [tile]. */
    private fun openProfileTile(tile: String) {
        click("Настройки")
        click("Профиль, фамилии и древо")
        click(tile)
    }

    /** [text] on the card that also shows [title] (cards of other tests may be on the same screen). */
    private fun clickOnCard(title: String, text: String) = click(hasText(text) and hasAnyAncestor(hasAnyChild(hasText(title))))

    /** Hub → the family's page → its moderation, on the join requests tab. */
    private fun openFamilyModeration(surname: String) {
        openProfileTile("Фамилии и древо")
        click(surname)
        click("Модерация заявок")
        waitFor(hasText("Вступление"))
    }

    @Test
    fun createdFamilyAwaitsApproval() {
        register("anna", "Анна", "Орлова")
        asUser("anna") {
            openProfileTile("Фамилии и древо")
            click("Создать")
            waitFor(hasText("Новая фамилия"))
            // The surname field starts with the user's own last name.
            compose.onNode(hasSetTextAction() and hasText("Орлова")).assertExists()
            click("Создать")
            waitFor(hasText("На модерации"))
        }
    }

    @Test
    fun adminApprovesFamilyInModeration() {
        val owner = register("vera", "Вера", "Белова")
        val id = createFamily(owner, "Белова")
        asUser("admin", "admin12345") {
            click("Настройки")
            click("Модерация")
            waitFor(hasText("Новые фамилии"))
            clickOnCard("Белова", "Одобрить")
            waitGone(hasText("Белова"))
        }
        val mine = runBlocking { owner.families.mine() }.single()
        assertEquals(id, mine["family"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertEquals("approved", mine["family"]!!.jsonObject["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun memberFindsFamilyAndAsksToJoin() {
        val owner = register("gleb", "Глеб", "Сомов")
        val id = createFamily(owner, "Сомов")
        runBlocking { admin().families.approveFamily(id) }
        register("ivan", "Иван", "Сомов")
        asUser("ivan") {
            openProfileTile("Фамилии и древо")
            compose.onNode(hasContentDescription("Найти фамилию")).performClick()
            waitFor(hasText("Введите фамилию"))
            compose.onNode(hasSetTextAction()).performTextInput("Сомов")
            compose.onNode(hasSetTextAction()).performImeAction()
            clickOnCard("Сомов", "Вступить")
            compose.onNode(hasSetTextAction() and hasText("Сообщение модератору (необязательно)")).performTextInput("Я брат")
            click("Отправить заявку")
            waitFor(hasText("Заявка отправлена"))
        }
        val request = runBlocking { owner.families.requests(id) }.single()
        assertEquals("Я брат", request["message"]!!.jsonPrimitive.content)
    }

    @Test
    fun moderatorApprovesJoinRequest() {
        val owner = register("lida", "Лида", "Зимина")
        val id = createFamily(owner, "Зимина")
        runBlocking { admin().families.approveFamily(id) }
        val member = register("nina", "Нина", "Зимина")
        runBlocking { member.families.join(id, buildJsonObject { put("message", "Я сестра") }) }
        asUser("lida") {
            openFamilyModeration("Зимина")
            clickOnCard("Я сестра", "Одобрить")
            waitFor(hasText("Нет заявок на вступление"))
        }
        assertEquals("approved", runBlocking { member.families.mine() }.single()["status"]!!.jsonPrimitive.content)
    }

    /** [owner]'s family [surname], approved by the admin, with [member] let in. */
    private fun familyWithMember(owner: Peer, surname: String, member: Peer): String = runBlocking {
        val id = createFamily(owner, surname)
        admin().families.approveFamily(id)
        member.families.join(id, buildJsonObject { put("message", "") })
        owner.families.approveMembership(owner.families.requests(id).single()["id"]!!.jsonPrimitive.content)
        id
    }

    /** Hub → the family's page → its tree, which opens on the living tree. */
    private fun openFamilyTree(surname: String) {
        click(surname)
        click("Открыть семейное древо")
    }

    @Test
    fun relativeAddedToPersonalTreeIsDrawn() {
        familyWithMember(register("pavel", "Павел", "Титов"), "Титов", register("oleg", "Олег", "Титов"))
        asUser("oleg") {
            openProfileTile("Семья и родные")
            click("Добавить отца")
            waitFor(hasText("Добавить родного"))
            compose.onNode(hasSetTextAction() and hasText("Имя")).performTextInput("Пётр")
            compose.onNode(hasSetTextAction() and hasText("Фамилия")).performTextInput("Титов")
            click("Добавить")
            // His card stands under "Родители" as the father.
            waitFor(hasText("Пётр Титов") and hasAnyAncestor(hasAnyChild(hasText("Отец"))))
            back()
            click("Фамилии и древо")
            openFamilyTree("Титов")
            // Drawn on the family's living tree beside his own card.
            waitFor(hasContentDescription("Пётр Титов"))
            waitFor(hasContentDescription("Олег Титов"))
        }
    }

    /** Puts a father into [member]'s personal tree through the profile settings, as the app stores it. */
    private fun addFather(member: Peer, last: String, first: String, createdBy: String? = null) = runBlocking {
        val me = member.users.me()
        val tree = KinTree.fromUser(me)
        tree.addRelative(tree.egoId, "father", KinDraft(last, first, "", "", "", "male", null, false, null, true, null).toNewPerson())!!
            .createdByUserId = createdBy
        member.users.updateSettings(buildJsonObject { put("settings", KinSettings.withTree(me.settingsObject, tree)) })
    }

    @Test
    fun cardOfAnotherAuthorOpensChatWithHim() {
        val author = register("roman", "Роман", "Руднев")
        val authorId = runBlocking { author.users.me() }.id
        val member = register("semen", "Семён", "Руднев")
        familyWithMember(author, "Руднев", member)
        // A card in Semyon's tree that Roman wrote.
        addFather(member, "Руднев", "Фёдор", createdBy = authorId)
        asUser("semen") {
            openProfileTile("Фамилии и древо")
            openFamilyTree("Руднев")
            click(hasContentDescription("Фёдор Руднев"))
            click("Предложить изменения")
            // The direct chat with the card's author opens.
            waitFor(hasText("Роман Руднев"))
        }
        assertEquals(1, runBlocking { author.chats.myChats() }.count { it["type"]!!.jsonPrimitive.content == "direct" })
    }

    @Test
    fun memberProposesPersonForTheFamilyTree() {
        val owner = register("yuri", "Юрий", "Котов")
        val id = familyWithMember(owner, "Котов", register("efim", "Ефим", "Котов"))
        asUser("efim") {
            openProfileTile("Фамилии и древо")
            openFamilyTree("Котов")
            click("Древо")
            waitFor(hasText("В древе пока нет записей"))
            click("Добавить")
            compose.onNode(hasSetTextAction() and hasText("Фамилия")).performTextInput("Котов")
            compose.onNode(hasSetTextAction() and hasText("Имя")).performTextInput("Аким")
            click("Отправить заявку")
            waitGone(hasText("Добавить в древо")) // the sheet closes once the request is sent
        }
        val request = runBlocking { owner.tree.pending(id) }.single()
        assertEquals("add_person", request["kind"]!!.jsonPrimitive.content)
        assertEquals("Аким", request["payload"]!!.jsonObject["firstName"]!!.jsonPrimitive.content)
    }

    @Test
    fun moderatorApprovesTreeChange() {
        val member = register("ilya", "Илья", "Лунин")
        val id = familyWithMember(register("kira", "Кира", "Лунина"), "Лунина", member)
        runBlocking {
            member.tree.submit(id, buildJsonObject {
                put("kind", "add_person"); put("payload", buildJsonObject { put("firstName", "Савва"); put("lastName", "Лунин") })
            })
        }
        asUser("kira") {
            openFamilyModeration("Лунина")
            click("Изменения дерева")
            clickOnCard("Добавление человека", "Одобрить")
            waitFor(hasText("Нет заявок на изменение дерева"))
        }
        val persons = runBlocking { member.tree.tree(id) }["persons"]!!.jsonArray
        assertEquals("Савва", persons.single().jsonObject["firstName"]!!.jsonPrimitive.content)
    }

    @Test
    fun familyChatOpensTreeSettingsThatAreSaved() {
        val member = register("zoya", "Зоя", "Ершова")
        val id = familyWithMember(register("maya", "Майя", "Ершова"), "Ершова", member)
        asUser("zoya") {
            openProfileTile("Фамилии и древо")
            click("Ершова")
            click("Семейный чат")
            click(hasContentDescription("Настройки"))
            waitFor(hasText("Настройки · Ершова"))
            click("Никому")
            // Saved in the profile (waitForIdle lets the main looper run the save meanwhile).
            compose.waitUntil(TIMEOUT) {
                compose.waitForIdle()
                KinSettings.readFamilyPrefs(runBlocking { member.users.me() }.settingsObject, id).visibilityKolen == 0
            }
        }
    }

    /** K7: on the path "А › Т" of the relatives' screens the crumb "А" opens the user again. */
    @Test
    fun crumbOpensItsPerson() {
        val me = register("arkady", "Аркадий", "Жуков")
        addFather(me, "Жуков", "Тимофей")
        asUser("arkady") {
            openProfileTile("Семья и родные")
            click("Тимофей Жуков")
            click(hasText("А") and hasAnyAncestor(hasAnyChild(hasText("›"))))
            waitFor(hasText("Моя семья"))
        }
    }

    @Test
    fun adminApprovesPendingAnnouncement() {
        val author = register("fedor", "Фёдор", "Гусев")
        runBlocking { author.announcements.create(buildJsonObject { put("text", "Сбор родни в субботу") }) }
        asUser("admin", "admin12345") {
            click("Настройки")
            click("Модерация")
            waitFor(hasText("Контент"))
            clickOnCard("Сбор родни в субботу", "Одобрить")
            waitGone(hasText("Сбор родни в субботу"))
        }
        assertTrue(runBlocking { author.announcements.list() }.single()["approvedAt"] is JsonPrimitive)
    }

    /** The living tree's transform is in px while the gestures hand dp: at density 2 it still follows the finger. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun livingTreeFollowsTheFinger() {
        val member = register("gena", "Гена", "Сухов")
        familyWithMember(register("lena", "Лена", "Сухова"), "Сухова", member)
        addFather(member, "Сухов", "Лев")
        asUser("gena") {
            openProfileTile("Фамилии и древо")
            openFamilyTree("Сухова")
            waitFor(hasContentDescription("Лев Сухов"))
            val card = compose.onNode(hasContentDescription("Лев Сухов"))
            val before = card.fetchSemanticsNode().positionInRoot.x
            // Slow enough for no fling to follow.
            card.performTouchInput { swipe(center, center + Offset(120f, 0f), 3000) }
            assertEquals(before + 120f, card.fetchSemanticsNode().positionInRoot.x, 2f)
            assertEquals(2f, compose.density.density)
        }
    }

    companion object {
        const val TIMEOUT = 30_000L
        const val PASSWORD = "secret12"

        // Runs before the application is created, so its startup already talks to the stub.
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

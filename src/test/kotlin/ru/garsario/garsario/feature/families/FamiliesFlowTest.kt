package ru.garsario.garsario.feature.families

import android.app.Application
import androidx.lifecycle.SavedStateHandle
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
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.families.data.FamiliesApi
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel
import ru.garsario.garsario.feature.families.ui.FamiliesHubViewModel
import ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel
import ru.garsario.garsario.feature.families.ui.FindFamilyViewModel
import ru.garsario.garsario.feature.families.ui.JoinState
import ru.garsario.garsario.feature.families.ui.LoadState
import ru.garsario.garsario.feature.families.ui.hubBadges
import ru.garsario.garsario.feature.moderation.data.ModerationApi
import ru.garsario.garsario.feature.moderation.data.ModerationRepository
import ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel
import ru.garsario.garsario.feature.settings.data.SettingsApi
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.data.KinRepository
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeApi
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository
import ru.garsario.garsario.feature.tree.formal.layout.TreeLayout
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel
import ru.garsario.garsario.feature.tree.ui.RelativesTreeViewModel
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.feature.users.data.UsersRepository
import ru.garsario.garsario.testing.AppSession

/**
 * Families and trees against the backend stand-in, through the view models the screens use: a family
 * is created, approved by the admin, joined, its tree changed through requests, and a relative added
 * to the personal tree. The accounts take turns on one device.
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

    private suspend fun <T> Flow<T>.await(p: (T) -> Boolean): T = withTimeout(15_000) { first(p) }

    /** A fresh repository for the account now signed in, as after a sign-in in the app. */
    private fun families() = FamiliesRepository(app.retrofit.create(FamiliesApi::class.java), socket, scope)
    private fun formal() = FormalTreeRepository(app.retrofit.create(FormalTreeApi::class.java), socket, scope)

    private suspend fun register(login: String, first: String, last: String) = assertTrue(
        app.auth.register(buildJsonObject {
            put("phone", "+7999${login.hashCode().toString().takeLast(7).padStart(7, '0')}"); put("firstName", first)
            put("lastName", last); put("password", "secret12"); put("login", login)
        }),
    )

    private suspend fun switchTo(login: String, password: String = "secret12") {
        app.auth.logout()
        assertTrue(app.auth.login(login, password))
    }

    /** The one family in the signed-in account's families hub. */
    private suspend fun hubFamily() =
        FamiliesHubViewModel(families()).state.await { !it.memberships.isNullOrEmpty() }.memberships!!.single()

    /** Anna creates the Orlov family, the admin approves it, Boris asks to join and Anna lets him in. */
    private suspend fun familyWithMember(): String {
        register("anna", "Анна", "Орлова")
        val create = CreateFamilyViewModel(families(), app.auth)
        create.create("Орлова", "Род Орловых")
        val created = create.outcomes.await { true }
        assertTrue(created.toString(), created is CreateFamilyViewModel.Outcome.Created)
        assertTrue((created as CreateFamilyViewModel.Outcome.Created).notice.contains("одобрения"))
        assertEquals(listOf("Модератор", "На модерации"), hubBadges(hubFamily()).map { it.text })

        switchTo("admin", "admin12345")
        val admin = AdminModerationViewModel(ModerationRepository(app.retrofit.create(ModerationApi::class.java), families(), socket, scope))
        val pending = admin.state.await { !it.loading && it.families.isNotEmpty() }.families.single()
        assertEquals("Анна Орлова".split(" ").toSet(), pending.creatorName.split(" ").filter { it.isNotBlank() }.toSet())
        admin.decideFamily(pending, approve = true)
        admin.state.await { it.families.isEmpty() && it.busy.isEmpty() }

        app.auth.logout()
        register("boris", "Борис", "Орлов")
        val find = FindFamilyViewModel(families())
        find.search("Орлова")
        val family = find.state.await { it.results.isNotEmpty() }.results.single()
        find.join(family, "Я внук")
        find.state.await { it.joinStates[family.id] == JoinState.Sent }

        switchTo("anna")
        assertEquals(listOf("Модератор"), hubBadges(hubFamily()).map { it.text })
        val mod = FamilyModerationViewModel(SavedStateHandle(mapOf("familyId" to family.id)), families(), formal())
        val request = mod.state.await { it.joins is LoadState.Ready }.joins.let { (it as LoadState.Ready).value.single() }
        assertEquals("Я внук", request.message)
        mod.decideJoin(request, approve = true)
        mod.state.await { (it.joins as? LoadState.Ready)?.value?.isEmpty() == true && it.busy.isEmpty() }
        return family.id
    }

    @Test
    fun createdFamilyIsApprovedJoinedAndBorisDrawsHisFather() = runBlocking {
        val familyId = familyWithMember()

        switchTo("boris")
        assertEquals("approved", families().fetchMine().single { it.family.id == familyId }.status)
        val users = UsersRepository(app.retrofit.create(UsersApi::class.java), app.auth, JsonDiskCache.disabled())
        val kin = KinRepository(app.auth, users, app.retrofit.create(ChatsApi::class.java), unusedChatList(), scope)
        val vm = RelativesTreeViewModel(kin)
        val ego = vm.tree.await { it != null }!!.egoId
        vm.add(ego, "father", KinDraft("Орлов", "Пётр", "", "", "", "male", null, false, null, true, null))
        val tree = vm.tree.await { t -> t != null && t.get(t.ego.fatherId)?.firstName == "Пётр" }!!
        vm.busy.await { !it }
        // Saved in the profile: a fresh sign-in rebuilds the same tree from the server.
        switchTo("boris")
        val again = KinRepository(app.auth, users, app.retrofit.create(ChatsApi::class.java), unusedChatList(), scope).tree.value!!
        assertEquals("Пётр", again.get(again.ego.fatherId)?.firstName)
        assertTrue(KinLayout.compute(tree).topLeft.containsKey(tree.ego.fatherId))
    }

    @Test
    fun treeRequestApprovedByTheFamilyModeratorIsLaidOut() = runBlocking {
        val familyId = familyWithMember()

        switchTo("boris")
        val settings = AppSettingsRepository(app.retrofit.create(SettingsApi::class.java), scope)
        val treeVm = FormalTreeViewModel(SavedStateHandle(mapOf("familyId" to familyId)), formal(), settings)
        treeVm.state.await { it.tree is LoadState.Ready }
        var sent: String? = "not yet"
        treeVm.submit("add_person", buildJsonObject { put("firstName", "Иван"); put("lastName", "Орлов"); put("gender", "male") }) { sent = it }
        treeVm.state.await { !it.submitting && sent != "not yet" }
        assertEquals(null, sent)

        switchTo("anna")
        val mod = FamilyModerationViewModel(SavedStateHandle(mapOf("familyId" to familyId)), families(), formal())
        val request = mod.state.await { it.treeRequests is LoadState.Ready }.treeRequests.let { (it as LoadState.Ready).value.single() }
        mod.decideTree(request, approve = true)
        mod.state.await { (it.treeRequests as? LoadState.Ready)?.value?.isEmpty() == true && it.busy.isEmpty() }

        switchTo("boris")
        val tree = FormalTreeViewModel(SavedStateHandle(mapOf("familyId" to familyId)), formal(), settings)
            .state.await { it.tree is LoadState.Ready }.tree.let { (it as LoadState.Ready).value }
        val ivan = tree.persons.single { it.firstName == "Иван" }
        assertTrue(TreeLayout.compute(tree).nodes.containsKey(ivan.id))
    }

    @Test
    fun aFamilyUnderAnotherSurnameIsRefused() = runBlocking {
        register("boris", "Борис", "Орлов")
        val create = CreateFamilyViewModel(families(), app.auth)
        assertEquals("Орлов", create.userLastName)
        create.create("Смирнов", "")
        assertEquals(
            CreateFamilyViewModel.Outcome.Failed("Создать можно только свою фамилию (совпадающую с вашей)"),
            create.outcomes.await { true },
        )
        assertEquals(false, create.saving.value)
        assertTrue(families().fetchMine().isEmpty())
    }

    /**
     * The chat list is needed to open a chat with a relative (not done here); its Room database is
     * not in the build yet, so an instance is allocated without running its constructor.
     */
    private fun unusedChatList(): ChatListRepository {
        val f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = f.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, ChatListRepository::class.java) as ChatListRepository
    }
}

/*
 * Checks that a direct chat's pin, mute and archive flags are kept per member. The admin creates a
 * direct chat with bob and sets all three flags through ChatListRepository. The test then clears
 * and refreshes the repository and reads the row back; bob does the same and sees none of the
 * flags. One repository, one in-memory Room database and one IO scope serve both sessions; only
 * the signed-in user changes between them.
 */
package ru.garsario.garsario.feature.chats

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.core.net.OriginRouting133
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.data.OpenChats
import ru.garsario.garsario.feature.feed.FeedTest.Companion.signUp
import ru.garsario.garsario.testing.AppSession

/** C8, C2: A starts a direct chat with B, then pins, mutes and archives it; the server keeps A's flags, B's row stays plain. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatListTest {
    private lateinit var app: AppSession
    private lateinit var db: AppDatabase
    /**
     * SupervisorJob keeps one failing coroutine launched in this scope from cancelling the others;
     * tearDown cancels the whole scope before the database it may still write to is closed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun setUp() {
        app = AppSession()
        // A fresh in-memory database for each test, so no rows carry over between tests;
        // main-thread queries are allowed so the test can read rows directly with db.chats().get.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Application>(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun tearDown() {
        scope.cancel()
        db.close()
        app.close()
    }

    @Test
    fun directChatIsPinnedMutedAndArchivedForItsOwnerOnly() = runBlocking {
        // Bob is signed in only to learn his user id, then signed out so the repository acts for
        // the admin next.
        signUp(app, "bob", "+70000000002")
        assertTrue(app.auth.login("bob", "secret12"))
        val bob = app.auth.state.value.user!!.id
        app.auth.logout()
        val repo = ChatListRepository(
            app.retrofit.create(ChatsApi::class.java), db, db.chats(), db.messages(), OpenChats(), app.tokens,
            SocketService(app.bare, app.tokens, OriginRouting133.shared), scope,
        )

        assertTrue(app.auth.login("admin", "admin12345"))
        val id = repo.createDirect(bob)["id"]!!.jsonPrimitive.content
        repo.setPinned(id, true)
        repo.setMuted(id, true)
        repo.setArchived(id, true)
        // Clearing before refresh means the flags read below come from what refresh() loads, not
        // from rows the set calls may have written locally.
        repo.clear()
        assertTrue(repo.refresh())
        val mine = db.chats().get(id)!!
        assertTrue(mine.pinned && mine.muted && mine.archived)

        app.auth.logout()
        assertTrue(app.auth.login("bob", "secret12"))
        // Bob's refresh runs on the same database, so his row replaces the admin's under the same
        // id.
        repo.clear()
        assertTrue(repo.refresh())
        val theirs = db.chats().get(id)!!
        assertFalse(theirs.pinned || theirs.muted || theirs.archived)
        assertEquals(id, theirs.id)
    }
}

package ru.garsario.garsario.ui.search

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.testing.AppSession

/**
 * C12: a query typed into the global search comes back as a hit from a message the backend stand-in
 * holds, through the search session and gateway as GlobalSearch093ViewModel joins them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlobalSearchTest {
    @Test
    fun typedQueryFindsAMessage() = runBlocking {
        AppSession().use { s ->
            assertTrue(s.auth.login("admin", "admin12345"))
            val api = s.retrofit.create(ChatsApi::class.java)
            val chatId = api.createGroup(buildJsonObject { put("title", "Семья") })["id"]!!.jsonPrimitive.content
            api.send(chatId, buildJsonObject { put("text", "Встречаемся у бабушки в субботу") })
            val owner = { s.auth.state.value.user?.id }
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val session = GlobalSearch093Session(scope, owner, { input, category, cursor, ownerKey ->
                searchGlobal093Captured(s.tokens, ownerKey, owner, input, category, cursor) { q, c, after, limit, epoch ->
                    api.searchGlobal(q, c, after, limit, epoch)
                }
            })
            try {
                session.input("бабушки")
                val found = withTimeout(15_000) { session.state.first { it.searched } }
                assertEquals(null, found.error)
                assertEquals(listOf(chatId to "Встречаемся у бабушки в субботу"), found.messages.map { it.message.chatId to it.message.text })
            } finally {
                scope.cancel()
            }
        }
    }
}

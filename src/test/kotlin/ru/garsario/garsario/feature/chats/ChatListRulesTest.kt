/*
 * Plain unit tests with no Android runtime. ChatSummary.fromJson and parseServerTime read server
 * JSON, and the list helpers decide which chats are listed, what the family tab's unread total is,
 * which icon the preview shows and which swipe actions a row offers. The chat helper parses a JSON
 * string into a summary for the first test; the others build ChatSummary values or JSON elements
 * directly.
 */
package ru.garsario.garsario.feature.chats

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.parseServerTime
import ru.garsario.garsario.feature.chats.ui.list.PreviewIcon
import ru.garsario.garsario.feature.chats.ui.list.SwipeKind
import ru.garsario.garsario.feature.chats.ui.list.chatPreview
import ru.garsario.garsario.feature.chats.ui.list.familyTabs
import ru.garsario.garsario.feature.chats.ui.list.personalChats
import ru.garsario.garsario.feature.chats.ui.list.startSwipe

/** The chat list as the server sends it and the rules the list, its badges and its swipes rest on. */
class ChatListRulesTest {
    /**
     * Parses the text as a JSON object; anything else throws and fails the test.
     */
    private fun chat(json: String) = ChatSummary.fromJson(Json.parseToJsonElement(json).jsonObject)

    @Test
    fun serverChatKeepsUnreadPeerAndTimes() {
        val c = chat(
            """{"id":"c1","type":"direct","title":"Борис","peerId":"u2","unread":3,"pinned":true,
               "lastAt":"2024-05-01T10:00:00.123Z","lastText":"Привет","lastSenderId":"u2","clearedAt":null}""",
        )
        // unread 3 gives hasUnread, and type direct gives isDirect.
        assertTrue(c.isDirect && c.hasUnread && c.pinned)
        assertEquals(3, c.unread)
        // The milliseconds survive parsing.
        assertEquals(Instant.parse("2024-05-01T10:00:00.123Z"), c.lastAt)
        // An explicit JSON null leaves clearedAt null.
        assertNull(c.clearedAt)
        // Marked unread without unread messages still counts for the badge and the Unread filter.
        assertTrue(chat("""{"id":"c2","type":"group","markedUnread":true}""").hasUnread)
    }

    @Test
    fun serverTimeTakesOffsetsAndRejectsOtherValues() {
        // 10:00 at +03:00 becomes 07:00 UTC.
        assertEquals(Instant.parse("2024-05-01T07:00:00Z"), parseServerTime(Json.parseToJsonElement("\"2024-05-01T10:00:00+03:00\"")))
        assertNull(parseServerTime(Json.parseToJsonElement("\"yesterday\"")))
        // A JSON number gives null; only string times are read.
        assertNull(parseServerTime(Json.parseToJsonElement("1714557600000")))
    }

    @Test
    fun familySubgroupsLeaveTheListAndAddToTheFamilyTab() {
        val family = ChatSummary("f1", "family", "Семья", familyId = "fam", unread = 2)
        val subgroup = ChatSummary("g1", "group", "Молодёжь", familyId = "fam", unread = 4)
        val group = ChatSummary("g2", "private", "Друзья", unread = 1)
        val list = listOf(family, subgroup, group)
        // The subgroup shares familyId with the family chat, so both leave the personal list,
        // while the chat with no family stays.
        assertEquals(listOf(group), personalChats(list))
        // The tab's unread is the sum over its chats: 2 + 4 = 6.
        assertEquals(6, familyTabs(list).single().unread)
    }

    @Test
    fun missedIncomingCallIsAnAlertAndUnreadRowOffersRead() {
        val missed = ChatSummary(
            "c1", "direct", peerId = "u2", lastText = "звонок", lastKind = "call",
            lastCallMissed = true, lastSenderId = "u2", unread = 1,
        )
        // myId differs from lastSenderId, so the missed call counts as incoming.
        val preview = chatPreview(missed, myId = "u1")
        assertEquals(PreviewIcon.CallMissed, preview.icon)
        assertTrue(preview.alert)
        // With one unread message, the start swipe offers Read first, then Pin.
        assertEquals(listOf(SwipeKind.Read, SwipeKind.Pin), startSwipe(missed))
        // Inside the archive, the start swipe offers no Pin.
        assertFalse(SwipeKind.Pin in startSwipe(missed, inArchive = true))
    }
}

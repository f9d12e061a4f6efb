package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.icons.XionIcons

private fun callRecordAction(enabled: Boolean, actions: BubbleActions, message: ChatMessage, facts: CallFacts) {
    if (enabled) {
        actions.onCallRecord(message, facts.video)
    }
}

fun callRecordLook(call: CallFacts, mine: Boolean): CallRecordLook {
    val label: String = if (call.video) {
        "\u0432\u0438\u0434\u0435\u043e\u0437\u0432\u043e\u043d\u043e\u043a"
    } else {
        "\u0430\u0443\u0434\u0438\u043e\u0437\u0432\u043e\u043d\u043e\u043a"
    }
    // The length check guards label[0]. Locale.ROOT keeps the uppercasing independent of device
    // locale.
    val title: String = if (label.length > 0) {
        val first = label[0].toString()
        val upper = first.uppercase(Locale.ROOT)
        val rest = label.substring(1)
        upper + rest
    } else {
        label
    }
    val icon: ImageVector = if (call.video) {
        XionIcons.videocam
    } else if (mine) {
        XionIcons.callMade
    } else {
        XionIcons.callReceived
    }
    // A missed incoming call gets a prefixed lowercase label, an empty subtitle and the received
    // icon, and is the only case flagged true.
    if (call.missed && !mine) {
        return CallRecordLook(
            "\u041f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043d\u044b\u0439 " + label,
            "",
            if (call.video) XionIcons.videocam else XionIcons.callReceived,
            true
        )
    }
    // A missed outgoing call keeps the normal title and direction icon, with a fixed subtitle
    // instead of a duration.
    if (call.missed) {
        return CallRecordLook(title, "\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430", icon, false)
    }
    return CallRecordLook(title, callDurationShort(call.durationSec), icon, false)
}

fun callDurationShort(sec: Int): String {
    if (sec <= 0) {
        return "\u0417\u0432\u043e\u043d\u043e\u043a"
    }
    if (sec < 60) {
        return "$sec \u0441\u0435\u043a."
    }
    if (sec < 3600) {
        return "${sec / 60} \u043c\u0438\u043d."
    }
    // Leftover seconds are dropped, so 3725 gives 1 h and 2 min.
    return "${sec / 3600} \u0447 ${sec % 3600 / 60} \u043c\u0438\u043d."
}

fun spokenSummary(row: ChatRow.Message): String {
    val message = row.message
    val sender = if (row.mine) {
        "\u0412\u044b"
    } else {
        val senderName = message.senderName
        if (senderName.length == 0) "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435" else senderName
    }
    val body = if (message.type == "call") {
        if (callFacts(message).missed)
            "\u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043d\u044b\u0439 \u0437\u0432\u043e\u043d\u043e\u043a"
        else
            "\u0437\u0432\u043e\u043d\u043e\u043a"
    } else {
        val text = message.text
        // Blank text falls back to the attachment or generic wording.
        if (text != null && !text.isBlank()) {
            message.text
        } else if (message.attachments.isNotEmpty()) {
            "\u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435"
        } else {
            "\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"
        }
    }
    return "$sender: $body, " + RuFormats.messageTime(message.createdAt)
}

fun callFacts(m: ChatMessage): CallFacts {
    val call: JsonObject? = m.call
    val status = (call?.get("status") as? JsonPrimitive)?.content
    val videoPrimitive = call?.get("video") as? JsonPrimitive
    // Anything that does not parse as boolean true counts as an audio call.
    val video = videoPrimitive?.booleanOrNull == true
    val durationPrimitive = call?.get("durationSec") as? JsonPrimitive
    var duration = 0
    if (durationPrimitive != null) {
        val d = durationPrimitive.doubleOrNull
        if (d != null) {
            // A fractional value is truncated, so 90.7 becomes 90. A missing or non-numeric value
            // leaves 0.
            duration = d.toInt()
        }
    }
    // Only an exact "missed" status counts as missed. With no call object the call reads as
    // answered audio with 0 seconds.
    return CallFacts(status == "missed", video, duration)
}

package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.MessageInfo

/** Чистые правила попапа информации о сообщении. */
internal object MessageInfoRules {

    /**
     * Genitive month names, indexed by monthValue - 1 (1..12 → 0..11).
     */
    private val MONTHS = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    /** Детальное время: «Сегодня/Вчера, HH:MM» | «24 апреля, HH:MM» | «24 апреля 2025, HH:MM». */
    fun whenLabel(at: Instant, now: Instant, zone: ZoneId): String {
        // Both dates use the same zone, so "today" and "yesterday" change at local midnight.
        val d = at.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        val t = RuFormats.messageTime(at, zone)
        // A date in an earlier calendar year gets the year appended, even if it was only days ago.
        return when {
            d == today -> "Сегодня, $t"
            d == today.minusDays(1) -> "Вчера, $t"
            else -> "${dayMonth(d)}${if (d.year != today.year) " ${d.year}" else ""}, $t"
        }
    }

    private fun dayMonth(d: LocalDate): String = "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}"

    /**
     * Общий статус доставки — по самому отстающему получателю; без получателей → «отправлено».
     */
    fun deliveryOf(info: MessageInfo): Delivery = when {
        info.members.isEmpty() -> Delivery.Sent
        // Read is checked first, so a member with readAt but no deliveredAt still counts as read.
        info.members.all { it.readAt != null } -> Delivery.Read
        // A single member with neither deliveredAt nor readAt keeps the status at Sent.
        info.members.all { it.deliveredAt != null || it.readAt != null } -> Delivery.Delivered
        else -> Delivery.Sent
    }

    /** Краткий текст сообщения для превью: сам текст, имя файла, «Фото» и т. п. */
    fun previewText(m: ChatMessage): String {
        // Blank text falls through to the attachment label.
        m.text?.takeIf { it.isNotBlank() }?.let { return it }
        val a = m.attachments.firstOrNull()
        // Only the first attachment decides. No attachment or an unknown kind gives «Сообщение».
        return when (a?.kind) {
            "image" -> "Фото"
            "video" -> "Видео"
            "file" -> m.attachments.first().name ?: "Файл"
            "audio" -> "Голосовое сообщение"
            else -> "Сообщение"
        }
    }
}

package ru.garsario.garsario.feature.chats.ui.info

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.garsario.garsario.core.util.PluralForms
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.CommonGroup
import ru.garsario.garsario.feature.chats.ui.chat.ChatLinks
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryRules
import ru.garsario.garsario.feature.profile.data.PublicCard

/**
 * Профиль чата — чистые правила.
 *
 * Всё «посчитать / отфильтровать / сгруппировать / собрать текст»
 * для экрана информации о чате живёт здесь.
 */
object ChatInfoRules {

    val members = PluralForms("участник", "участника", "участников")
    val commonGroupsWord = PluralForms("общая группа", "общие группы", "общих групп")

    private val MONTHS = listOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
    )

    private val EXPORT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")
    private val FILE_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /** Подзаголовок чата: тип и, если известно, число участников. */
    fun subtitle(kind: InfoKind, membersCount: Int): String? = when (kind) {
        InfoKind.Group -> buildString {
            append("Группа")
            // A count of zero or less shows only the type word.
            if (membersCount > 0) append(" · ").append(members.count(membersCount))
        }
        InfoKind.FamilyHub -> buildString {
            append("Семья")
            if (membersCount > 0) append(" · ").append(members.count(membersCount))
        }
        InfoKind.Contact -> null
        InfoKind.Section -> "Общий раздел для всех"
    }

    /**
     * Строит слои раздела «Медиа и файлы» из уже загруженной ленты.
     * Лента должна быть в порядке «новые сверху».
     *
     * Ссылки берутся из текста сообщения тем же [ChatLinks]; внутри одного
     * сообщения повторяющийся URL попадает в список один раз. Документы
     * не повторяются по своему ключу.
     */
    fun index(newestFirst: List<ChatMessage>): ChatMediaIndex {
        // Звонки и ещё не отправленные (pending) сообщения не показываем.
        val visible = newestFirst.filter { it.type != "call" && !it.isPending }

        // The feed arrives newest first, so the reversed view puts media oldest first.
        val media = GalleryRules.collect(visible).asReversed()  // хронологический порядок

        val links = ArrayList<LinkEntry>()
        val documents = ArrayList<DocEntry>()
        // Unlike seenUrls, this set spans the whole feed. Since the feed is newest first, a
        // document key repeated across messages keeps the newest message.
        val seenDocs = HashSet<Any?>()

        for (message in visible) {
            message.text?.let { text ->
                val seenUrls = HashSet<String>()
                // seenUrls is created per message, so a URL repeated inside one message is listed
                // once, but the same URL in two messages gives two entries.
                ChatLinks.find(text).filter { seenUrls.add(it.url) }.forEach {
                    links.add(LinkEntry(message, it.url))
                }
            }
            for (attachment in message.attachments) {
                // Only the File kind goes into documents here. Media comes from
                // GalleryRules.collect.
                if (MediaRules.kindOf(attachment.kind) != MediaRules.Kind.File) continue
                val doc = DocEntry(message, attachment)
                if (seenDocs.add(doc.key)) documents.add(doc)
            }
        }

        return ChatMediaIndex(media = media, links = links, docs = documents)
    }

    /**
     * Избранное: только медиа из сообщений, чьи id есть в [starredIds].
     * Ссылки и документы остаются значениями по умолчанию.
     */
    fun starred(index: ChatMediaIndex, starredIds: Set<String>): ChatMediaIndex =
        ChatMediaIndex(
            media = index.media.filter { it.message.id in starredIds },
        )

    /**
     * Делит уже отсортированный список на секции по месяцу. Входной порядок
     * сохраняется; заголовок секции — «Месяц ГГГГ».
     */
    fun <T> byMonth(items: List<T>, zone: ZoneId, at: (T) -> Instant): List<MonthSection<T>> {
        val out = ArrayList<MonthSection<T>>()
        var current = ArrayList<T>()
        var currentMonth: YearMonth? = null
        for (item in items) {
            // The month is taken in the given zone, so the same instant can fall in different
            // months for different zones.
            val month = YearMonth.from(at(item).atZone(zone))
            // A new section starts on every month change, not once per month. Unsorted input such
            // as Jan, Feb, Jan gives three sections. Empty input gives an empty list.
            if (month != currentMonth) {
                if (currentMonth != null) out.add(MonthSection(monthTitle(currentMonth), current))
                current = ArrayList()
                currentMonth = month
            }
            current.add(item)
        }
        if (currentMonth != null) out.add(MonthSection(monthTitle(currentMonth), current))
        return out
    }

    /**
     * monthValue runs from 1 to 12, hence the minus one. Month 3 maps to index 2, "Март".
     */
    fun monthTitle(ym: YearMonth): String = "${MONTHS[ym.monthValue - 1]} ${ym.year}"

    // --- Группы в общем ---

    /**
     * Список «Группы в общем». Если есть ответ сервера — берём его.
     * Иначе досчитываем сами: пересекаем список чатов с чатами, в которых
     * есть сообщения от собеседника, и берём только групповые
     * (не личные и не системные) чаты, по алфавиту.
     */
    fun commonGroups(
        server: List<CommonGroup>?,
        chats: List<ChatSummary>,
        chatsWithHisMessages: Set<String>,
    ): List<CommonGroup> {
        // A non-null server list is used even when it is empty, and no local computation happens
        // then.
        if (server != null) {
            // Название и фото берём из локального чата, если они там есть.
            val byId = chats.associateBy { it.id }
            return server.map { g ->
                val chat = byId[g.id]
                g.copy(
                    title = chat?.title?.takeIf { it.isNotBlank() } ?: g.title,
                    avatarUrl = chat?.avatarUrl ?: g.avatarUrl,
                )
            }
        }
        return chats
            .filter { it.id in chatsWithHisMessages && !it.isDirect && !it.isSystem }
            .map {
                CommonGroup(
                    id = it.id,
                    type = it.type,
                    title = it.title ?: "Группа",
                    avatarUrl = it.avatarUrl,
                    familyId = it.familyId,
                    membersCount = it.membersCount,
                )
            }
            .sortedBy { it.title.lowercase(ru) }
    }

    private val ru: Locale = Locale.forLanguageTag("ru")

    // --- Экспорт переписки ---

    /**
     * Текст экспорта: переписка одним `.txt`, хронологически.
     * Неотправленные (pending) сообщения пропускаем.
     */
    fun exportText(
        title: String,
        oldestFirst: List<ChatMessage>,
        selfId: String?,
        selfName: String?,
        zone: ZoneId,
        now: Instant,
    ): String = buildString {
        append("Переписка «").append(title.trim()).append("» из приложения HEON\n")
        append("Сохранено: ").append(EXPORT_TIME.format(now.atZone(zone))).append('\n')

        val visible = oldestFirst.filter { !it.isPending }
        // When no messages remain, the header still comes first, followed by a single note line.
        if (visible.isEmpty()) {
            append("\nСообщений на этом телефоне нет.\n")
            return@buildString
        }

        append('\n')
        for (m in visible) {
            append(EXPORT_TIME.format(m.createdAt.atZone(zone))).append(" — ")
            val who = when {
                m.type == "call" -> null  // у звонка нет автора в тексте
                // When selfId is null, no message is treated as one's own, and each is labelled by
                // senderName.
                selfId != null && m.senderId == selfId -> selfName?.takeIf { it.isNotBlank() } ?: "Я"
                else -> m.senderName.takeIf { it.isNotBlank() } ?: "Участник"
            }
            // Calls get no "name: " prefix, only the time and the call text.
            if (who != null) append(who).append(": ")
            append(exportBody(m))
            append('\n')
        }
    }

    fun exportBody(m: ChatMessage): String {
        if (m.type == "call") {
            val video = m.call?.get("video")?.toString() == "true"
            // The status may come back wrapped in double quotes, so they are trimmed and both
            // forms match "missed". The video flag is not trimmed, so only an exact "true" counts.
            val missed = m.call?.get("status")?.toString()?.trim('"') == "missed"
            return when {
                missed && video -> "Пропущенный видеозвонок"
                missed -> "Пропущенный звонок"
                video -> "Видеозвонок"
                else -> "Звонок"
            }
        }
        val parts = ArrayList<String>()
        // Parts always go in this order: forward note, attachments, text, then the edit mark.
        m.forwardedFrom?.takeIf { it.isNotBlank() }?.let { parts.add("(переслано от $it)") }
        m.attachments.forEach { parts.add(attachmentLabel(it)) }
        m.text?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        if (m.editedAt != null) parts.add("(изменено)")
        // The placeholder appears only when there is no forward note, no attachments, no non-blank
        // text and no edit.
        return parts.joinToString(" ").ifEmpty { "<сообщение>" }
    }

    fun attachmentLabel(a: Attachment): String = when (MediaRules.kindOf(a.kind)) {
        MediaRules.Kind.Image -> "<Фото>"
        MediaRules.Kind.Video -> "<Видео>"
        MediaRules.Kind.Audio -> if (a.durationMs != null)
            "<Голосовое сообщение ${RuFormats.voiceDuration(a.durationMs)}>"
        else "<Голосовое сообщение>"
        MediaRules.Kind.File -> "<Файл: " + (MediaRules.displayName(a.name) ?: "без имени") + ">"
    }

    /** Имя файла экспорта по заголовку чата и дате сохранения. */
    fun exportFileName(title: String, now: Instant, zone: ZoneId): String {
        // Characters not allowed in file names and control whitespace become spaces, runs of
        // spaces collapse, and the result is cut to 60 characters. For example, "Папа/Мама: чат"
        // becomes "Папа Мама чат".
        val safe = title.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), " ")
            .replace(Regex(" +"), " ")
            .trim()
            .take(60)
        // A title that is empty, or made only of removed characters, falls back to "Переписка".
        val base = if (safe.isEmpty()) "Переписка" else safe
        return "HEON — $base — ${FILE_DAY.format(now.atZone(zone))}.txt"
    }

    // --- Контакт для отправки ---

    /**
     * Текст контакта для отправки сообщением: имя, а также телефон
     * и логин, если они есть в карточке.
     */
    fun contactText(card: PublicCard?, fallbackName: String): String = buildString {
        // The fallback name is used when there is no card or its fullName is blank.
        val name = card?.fullName?.takeIf { it.isNotBlank() } ?: fallbackName.trim()
        append("👤 ").append(name)
        card?.phone?.takeIf { it.isNotBlank() }?.let {
            append("\nТелефон: ").append(PublicCard.readablePhone(it))
        }
        card?.login?.takeIf { it.isNotBlank() }?.let {
            append("\nВ HEON: @").append(it)
        }
    }
}

/*
 * Maps loosely shaped report JSON into AdminReport values that carry display labels. listFrom
 * accepts either a bare array or one nested under items, reports or data, and passes each object
 * to fromJson. fromJson tries several alternative keys for the preview text, the target author and
 * the reporter, and falls back to fixed Russian placeholders. Elements that are not objects, and
 * records without an id, are skipped.
 */
package ru.garsario.garsario.feature.safety.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.util.HumanDate

data class AdminReport(
    val id: String,
    val targetType: String,
    val targetId: String,
    val reason: ReportReason?,
    val reasonRaw: String,
    val comment: String?,
    val createdAt: Instant?,
    val reporterName: String,
    val authorName: String?,
    val preview: String?
) {
    /**
     * Unknown target types show their raw value; an empty type shows a generic "content" label.
     */
    val targetLabel: String
        get() = when (targetType) {
            "status" -> "Статус"
            "post" -> "Запись в ленте"
            "user" -> "Пользователь"
            "message" -> "Сообщение"
            "comment" -> "Комментарий"
            else -> targetType.ifEmpty { "Контент" }
        }

    /**
     * When ReportReason.fromApi produced no reason, the raw reason text is shown, or a "no reason"
     * placeholder if that text is empty.
     */
    val reasonLabel: String
        get() = reason?.label ?: reasonRaw.ifEmpty { "Без причины" }

    companion object {
        fun fromJson(j: JsonObject): AdminReport? {
            // Without an id the record yields null, which listFrom's mapNotNull discards.
            val id = j.str("id") ?: return null
            // A nested preview object is preferred over target, and whichever is found also serves
            // the author lookup below.
            val p = (j["preview"] as? JsonObject) ?: (j["target"] as? JsonObject)
            // A top-level preview string wins, then the nested text, caption, title and name
            // fields in that order, then targetText.
            val preview = j.str("preview")
                ?: p?.let { it.str("text") ?: it.str("caption") ?: it.str("title") ?: it.str("name") }
                ?: j.str("targetText")
            // A reported user is its own author
            val targetAuthor = (j["targetAuthor"] as? JsonObject)
                ?: (j["author"] as? JsonObject)
                ?: (p?.get("author") as? JsonObject)
                ?: (p?.get("sender") as? JsonObject)
                ?: if (j.str("targetType") == "user") p else null
            // The raw reason is kept so that reasonLabel can still show reasons the enum does not
            // map.
            val reasonRaw = j.str("reason").orEmpty()
            return AdminReport(
                id = id,
                targetType = j.str("targetType").orEmpty(),
                targetId = j.str("targetId").orEmpty(),
                reason = ReportReason.fromApi(reasonRaw),
                reasonRaw = reasonRaw,
                comment = j.str("comment")?.takeIf { it.isNotBlank() },
                createdAt = HumanDate.parseServerDate(j["createdAt"]),
                reporterName = (j["reporter"] as? JsonObject)?.personName()
                    ?: j.str("reporterName") ?: "Пользователь",
                authorName = targetAuthor?.personName()
                    ?: j.str("authorName") ?: j.str("targetAuthorName"),
                preview = preview?.takeIf { it.isNotBlank() }
            )
        }

        fun listFrom(root: JsonElement): List<AdminReport> {
            val arr = root as? JsonArray
                ?: (root as? JsonObject)?.let { o ->
                    o["items"] as? JsonArray ?: o["reports"] as? JsonArray ?: o["data"] as? JsonArray
                } ?: return emptyList()
            return arr.mapNotNull { (it as? JsonObject)?.let { o -> fromJson(o) } }
        }
    }
}

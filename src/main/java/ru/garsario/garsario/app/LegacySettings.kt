/*
 * Holds a snapshot of old scalar settings as nullable fields and moves it between three forms: a
 * slice of FlutterLegacyData via of, a JSON string via toJson and parse, and a diff via
 * changedSince. Null means "absent" in every form. toJson writes no key for it, parse returns it
 * for a missing or unreadable key, and changedSince returns it where the value equals the previous
 * snapshot. So a diff passed through toJson carries only the keys that changed.
 */
package ru.garsario.garsario.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

import ru.garsario.garsario.core.storage.migration.FlutterLegacyData

/**
 * Снимок старых scalar-настроек Flutter + его разбор из JSON-строки.
 */
internal data class LegacySettings(
    val textScale: Double? = null,
    val weakNetMode: Boolean? = null,
    val audioRoutePref: String? = null,
    val eventBadgeDays: Int? = null,
    val statusesMuted: Boolean? = null,
    val notifPromptAtMs: Long? = null,
) {
    /** Поля из [this], отличающиеся от [prev]; совпадающие — null. */
    fun changedSince(prev: LegacySettings): LegacySettings = LegacySettings(
        textScale = textScale.takeIf { it != prev.textScale },
        weakNetMode = weakNetMode.takeIf { it != prev.weakNetMode },
        audioRoutePref = audioRoutePref.takeIf { it != prev.audioRoutePref },
        eventBadgeDays = eventBadgeDays.takeIf { it != prev.eventBadgeDays },
        statusesMuted = statusesMuted.takeIf { it != prev.statusesMuted },
        notifPromptAtMs = notifPromptAtMs.takeIf { it != prev.notifPromptAtMs },
    )

    /** Сериализация в JSON-снимок; null-поля пропускаются. Обратна [parse]. */
    fun toJson(): String = buildJsonObject {
        // A snapshot with only textScale = 1.2 yields {"textScale":1.2}, and parse reads the other
        // five fields back as null.
        textScale?.let { put("textScale", it) }
        weakNetMode?.let { put("weakNetMode", it) }
        audioRoutePref?.let { put("audioRoutePref", it) }
        eventBadgeDays?.let { put("eventBadgeDays", it) }
        statusesMuted?.let { put("statusesMuted", it) }
        notifPromptAtMs?.let { put("notifPromptAtMs", it) }
    }.toString()

    internal companion object {
        /** Из среза [FlutterLegacyData]. */
        fun of(d: FlutterLegacyData): LegacySettings = LegacySettings(
            textScale = d.textScale,
            weakNetMode = d.weakNetMode,
            audioRoutePref = d.audioRoutePref,
            eventBadgeDays = d.eventBadgeDays,
            statusesMuted = d.statusesMuted,
            notifPromptAtMs = d.notifPromptAtMs,
        )

        /** Разбирает JSON-снимок; отсутствующие поля — null, на любой сбой — пустой. */
        fun parse(json: String): LegacySettings = try {
            // A root that is an array or a primitive fails this cast, and malformed text fails
            // parsing; both end in the catch below.
            val obj = Json.parseToJsonElement(json) as JsonObject
            // Fields are read independently, so one unreadable value nulls only its own field. For
            // example, "eventBadgeDays": 3.5 gives null from intOrNull while the other fields
            // still parse.
            LegacySettings(
                textScale = obj.primitive("textScale")?.doubleOrNull,
                weakNetMode = obj.primitive("weakNetMode")?.booleanOrNull,
                // Берётся только строковое значение.
                audioRoutePref = obj.primitive("audioRoutePref")?.takeIf { it.isString }?.content,
                eventBadgeDays = obj.primitive("eventBadgeDays")?.intOrNull,
                statusesMuted = obj.primitive("statusesMuted")?.booleanOrNull,
                notifPromptAtMs = obj.primitive("notifPromptAtMs")?.longOrNull,
            )
        } catch (e: Exception) {
            // All fields are null here, the same as parsing "{}", so callers cannot tell a failure
            // from an empty snapshot.
            LegacySettings()
        }

        // The safe cast returns null for a missing key or a nested object or array instead of
        // throwing.
        private fun JsonObject.primitive(key: String): JsonPrimitive? = this[key] as? JsonPrimitive
    }
}

package ru.garsario.garsario.core.storage.migration

import android.util.Log
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.api.xionJson

/**
 * Читатель кэш-файлов переписки Flutter-клиента — `msg_<chatId>.json`.
 *
 * Формат файла — **JSON-массив сообщений**. Нас интересуют только записи
 * с локальным id `local_*` и статусом `sending` или `failed`.
 *
 * Расхождение с индексом `outbox_chats.json` только логируется и на результат
 * не влияет.
 */
class FlutterChatCacheReader(
    private val cacheDir: File,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {

    data class Result(
        /** Неотправленные сообщения без дублей по (chatId, clientId). */
        val pending: List<LegacyOutboxMessage>,
        /** Хоть один файл/запись не удалось разобрать. */
        val hadErrors: Boolean,
    )

    fun read(): Result {
        /**
         * A missing cache directory is not an error. There is simply nothing to migrate, so
         * hadErrors stays false.
         */
        if (!cacheDir.isDirectory) return Result(emptyList(), hadErrors = false)
        val files = cacheDir.listFiles { f ->
            f.isFile && f.name.startsWith("msg_") && f.name.endsWith(".json")
        } ?: run {
            Log.w(TAG, "каталог кэша переписки не читается")
            // listFiles returns null when the directory cannot be listed. That counts as an error,
            // unlike a missing directory.
            return Result(emptyList(), hadErrors = true)
        }
        var hadErrors = false
        val pending = mutableListOf<LegacyOutboxMessage>()
        /**
         * Sorting by name fixes the file order. That makes the choice of which duplicate survives
         * distinctBy the same on every run.
         */
        for (file in files.sortedBy { it.name }) {
            // For example, "msg_42.json" gives "42". It is used only when the record has no
            // non-empty chatId.
            val chatIdFromName = file.name.removePrefix("msg_").removeSuffix(".json")
            val array = try {
                xionJson.parseToJsonElement(file.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                Log.w(TAG, "${file.name}: не разобрался (${e.javaClass.simpleName})")
                hadErrors = true
                continue
            }
            if (array !is JsonArray) {
                Log.w(TAG, "${file.name}: не список сообщений")
                hadErrors = true
                continue
            }
            for (element in array) {
                // Array elements that are not objects are skipped silently and do not set
                // hadErrors.
                val json = element as? JsonObject ?: continue
                try {
                    // A failure in one record is logged and the loop continues, so the rest of the
                    // file is still read.
                    parsePending(json, chatIdFromName)?.let(pending::add)
                } catch (e: Exception) {
                    Log.w(TAG, "${file.name}: сообщение не разобралось (${e.javaClass.simpleName})")
                    hadErrors = true
                }
            }
        }
        // Дедуп по (chatId, clientId): первая встреченная запись остаётся.
        val deduped = pending
            .distinctBy { it.chatId to it.clientId }
        logIndexDiscrepancy(deduped)
        return Result(deduped, hadErrors)
    }

    /** Разбор одной записи: id/статус — по строковому сырью, тело — дословно. */
    private fun parsePending(j: JsonObject, fileChatId: String): LegacyOutboxMessage? {
        // id — строка: локальной признаётся только `local_*`.
        val clientId = j.string("id")?.takeIf { it.startsWith("local_") } ?: return null
        // status: переносим только `sending` и `failed`, остальные пропускаем.
        val status = j.string("status")
            ?.takeIf { it == "sending" || it == "failed" }
            ?: return null
        // An empty chatId counts as missing and falls back to the id from the file name.
        val chatId = j.string("chatId")?.takeIf { it.isNotEmpty() } ?: fileChatId
        val senderJson = j["sender"] as? JsonObject
        val replyJson = j["replyTo"] as? JsonObject
        val deliverable = mutableListOf<LegacyAttachment>()
        val binaries = mutableListOf<LegacyAttachment>()
        (j["attachments"] as? JsonArray)?.forEach { element ->
            val a = element as? JsonObject ?: return@forEach
            val attachment = parseAttachment(a)
            // Локальный файл есть на диске — вложение идёт в отправку, пропал —
            // в отдельный список; вложения без локального пути — в отправку.
            val path = attachment.localPath
            (if (path != null && !File(path).isFile) binaries else deliverable).add(attachment)
        }
        // `createdAt` хранится и сырьём, и в миллисекундах (null, если не разобрался).
        val createdAt = j.string("createdAt")
        // rawJson keeps the whole original record, including fields not copied into typed
        // properties.
        return LegacyOutboxMessage(
            clientId = clientId,
            chatId = chatId,
            status = status,
            type = j.textOf("type") ?: "text",
            text = j.string("text"),
            replyToId = replyJson?.string("id"),
            replyToText = replyJson?.string("text"),
            replyToSender = (replyJson?.get("sender") as? JsonObject)?.string("firstName"),
            replyToDeleted = replyJson?.isPresent("deletedAt") == true,
            forwardedFrom = j.string("forwardedFrom"),
            senderId = j.string("senderId"),
            senderName = senderJson?.textOf("firstName")?.trim() ?: "",
            senderAvatar = senderJson?.string("avatarUrl"),
            createdAtRaw = createdAt,
            createdAtEpochMs = parseDartDateTime(createdAt, zone),
            attachments = deliverable,
            missingLocalFiles = binaries,
            rawJson = j.toString(),
        )
    }

    private fun parseAttachment(a: JsonObject): LegacyAttachment {
        val url = a.string("url") ?: ""
        // `size`/`durationMs` храним только целыми: дробные значения усекаются.
        return LegacyAttachment(
            kind = a.string("kind") ?: "file",
            url = url,
            name = a.string("name"),
            size = a.number("size"),
            mime = a.string("mime"),
            durationMs = a.number("durationMs"),
            waveform = parseWaveform(a["waveform"]),
            localPath = if (url.startsWith("file://")) url.substring(7) else null,
        )
    }

    /**
     * waveform — массив чисел. При любом нечисловом элементе (строка, JsonNull,
     * не примитив) отбрасывается вся волна, а не чинится массив «дырой».
     */
    private fun parseWaveform(e: JsonElement?): List<Double>? {
        val array = e as? JsonArray ?: return null
        return array.map { element ->
            val prim = element as? JsonPrimitive
            // JsonNull is itself a JsonPrimitive and is checked explicitly. Booleans fail
            // doubleOrNull and also drop the wave.
            val value = if (prim == null || prim.isString || prim is JsonNull) {
                null
            } else {
                prim.doubleOrNull
            }
            value ?: run {
                Log.w(TAG, "waveform не из чисел — без волны")
                // This is a non-local return out of the inline map, so parseWaveform returns null
                // for the whole array.
                return null
            }
        }
    }

    /** Расхождение с индексом `outbox_chats.json` — диагностика, результат не меняет. */
    private fun logIndexDiscrepancy(pending: List<LegacyOutboxMessage>) {
        val file = File(cacheDir, "outbox_chats.json")
        val index = try {
            if (file.isFile) {
                (xionJson.parseToJsonElement(file.readText(Charsets.UTF_8)) as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.content }
                    ?.toSet()
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
        val cacheChats = pending.map(LegacyOutboxMessage::chatId).toSet()
        // With no index, every chat with pending messages counts as outside it.
        val outside = if (index == null) cacheChats.size else (cacheChats - index).size
        Log.i(
            TAG,
            "кэш переписки: неотправленных ${pending.size} в ${cacheChats.size} чатах; " +
                "индекс ${index?.size ?: "нет"}; вне индекса $outside",
        )
    }

    private companion object {
        const val TAG = "XionMigration"
    }
}

// --- Низкоуровневые утилиты чтения полей ---

/** Строковое поле верхнего слоя; пустая строка — валидное значение. */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Сырое текстовое представление поля (number/bool/string) — для `toString()`-семантики. */
private fun JsonObject.textOf(key: String): String? {
    val value = this[key] ?: return null
    if (value is JsonNull) return null
    // Numbers and booleans give their literal text (5 becomes "5"). Objects and arrays give their
    // JSON text.
    return (value as? JsonPrimitive)?.content ?: value.toString()
}

/** Поле есть и не равно JSON-null. */
private fun JsonObject.isPresent(key: String): Boolean {
    val value = this[key] ?: return false
    return value !is JsonNull
}

/** Числовое поле как целое: дробное усекается, строка и null дают null. */
private fun JsonObject.number(key: String): Long? {
    val prim = this[key] as? JsonPrimitive ?: return null
    if (prim.isString || prim is JsonNull) return null
    // longOrNull is tried first so large integers keep full precision. A fractional value goes
    // through double: 3.9 becomes 3.
    return prim.longOrNull ?: prim.doubleOrNull?.toLong()
}

/**
 * Разбор строки Dart `DateTime` в миллисекунды: сначала со смещением, затем
 * локальные дата-время и дата в зоне [zone]. Пробел на месте `T` допускается.
 */
internal fun parseDartDateTime(raw: String?, zone: ZoneId): Long? {
    val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Index 10 is the separator right after a "yyyy-MM-dd" prefix. A space there is replaced with
    // the ISO "T".
    val normalized = if (text.length > 10 && text[10] == ' ') {
        text.substring(0, 10) + "T" + text.substring(11)
    } else {
        text
    }
    val attempts: List<(String) -> Long> = listOf(
        { OffsetDateTime.parse(it).toInstant().toEpochMilli() },
        { LocalDateTime.parse(it).atZone(zone).toInstant().toEpochMilli() },
        { LocalDate.parse(it).atStartOfDay(zone).toInstant().toEpochMilli() },
    )
    // The first parser that succeeds wins. A "Z" or offset suffix gives an absolute instant, and
    // forms without one are read in zone. DateTimeParseException is a RuntimeException, so a
    // failed attempt moves on to the next.
    return attempts.firstNotNullOfOrNull { parse ->
        try {
            parse(normalized)
        } catch (_: RuntimeException) {
            null
        }
    }
}

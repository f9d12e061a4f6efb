package ru.garsario.garsario.app

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.storage.migration.FlutterLegacyReader
import ru.garsario.garsario.core.storage.migration.LegacyOutboxMessage
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.SendStatus
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Идемпотентный перенос данных из Flutter‑версии в Android‑версию.
 *
 * Переносятся два слоя:
 *
 *   1. Настройки — текстовый масштаб, слабая сеть, маршрут звука, «отметки за
 *      дни», скрытие статусов, дата запроса уведомлений.
 *   2. Очередь исходящих сообщений — неотправленные сообщения Flutter‑версии.
 *      Каждое восстанавливается в переписке со статусом «не отправлено».
 *
 * Проход фиксируется вместе со штампом установки; повторно он выполняется
 * только после обновления приложения.
 */
@Singleton
class FlutterMigrationStep @Inject constructor(
    @ApplicationContext private val context: Context,
    private val reader: FlutterLegacyReader,
    private val settings: LocalSettings,
    private val messages: MessagesDao,
) : BeforeAuthStep {

    override suspend fun run() {
        // Дожидаемся, пока настройки загрузятся.
        settings.awaitLoaded()

        val stamp = installStamp()
        val alreadyRan = settings.isFlutterMigrated()
        // Повторный проход нужен только если штамп установки отличается от
        // запомненного. Без штампа проход выполняется заново.
        if (alreadyRan && stamp != null) {
            val tombstone = settings.migrationStamp()
            if (tombstone == stamp) return
        }

        // With no legacy data, the earlier imported ids are carried over unchanged, so a later
        // pass that does find data still skips them.
        if (!reader.hasLegacyData()) {
            // Переносить нечего — всё равно фиксируем проход со штампом и
            // пустым снимком настроек.
            settings.saveMigrationPass(stamp, LegacySettings().toJson(), settings.importedOutboxIds())
            return
        }

        val legacy = reader.read()
        Log.i(TAG, "перенос из Flutter (${if (alreadyRan) "повторный проход" else "первый"}): $legacy")

        // ── 1. Настройки — на повторном прогоне переносим только то, что
        //       изменилось во Flutter с прошлого снимка, чтобы локальные правки
        //       на Android не затирались.
        val incoming = LegacySettings.of(legacy)
        // The saved snapshot is the full incoming Flutter settings, not what was applied. The next
        // pass diffs against it, so an Android-side edit survives until Flutter changes that same
        // value.
        val previous = settings.legacySnapshot()
        val toApply = when {
            // On the first pass, Flutter values override whatever is already stored locally.
            !alreadyRan -> incoming                                        // первый прогон: переносим целиком
            previous == null -> LegacySettings()                           // повторный без снимка: ничего не переносим
            else -> incoming.changedSince(LegacySettings.parse(previous))  // повторный: только изменения Flutter
        }
        settings.importLegacy(
            textScale = toApply.textScale,
            weakNetMode = toApply.weakNetMode,
            audioRoute = AudioRoutePref.fromKey(toApply.audioRoutePref),
            eventBadgeDays = toApply.eventBadgeDays,
            statusesMuted = toApply.statusesMuted,
            notifPromptAt = toApply.notifPromptAtMs,
        )

        // ── 2. Очередь исходящих сообщений — дедуп по clientId: пропускаем
        //       уже импортированные ранее и уже лежащие в базе. Сообщения,
        //       которые не удалось преобразовать, отбрасываются.
        val seenBefore = settings.importedOutboxIds()
        // Dedup by clientId runs twice: against ids recorded by earlier passes, and against rows
        // already in the database. A message whose toRow throws is dropped, yet its id still joins
        // importedIds below, so no later pass tries it again.
        val imported = legacy.pendingOutbox
            .filter { it.clientId !in seenBefore }
            .filter { messages.get(it.clientId) == null }
            .mapNotNull { runCatching { it.toRow() }.getOrNull() }
        if (imported.isNotEmpty()) messages.upsertAll(imported)

        // ── Зафиксировать прогон.
        settings.saveMigrationPass(
            stamp = stamp,
            snapshot = incoming.toJson(),
            importedIds = seenBefore + legacy.pendingOutbox.map { it.clientId },
        )
    }

    /**
     * lastUpdateTime changes with each app update, which is what makes the pass run again. Any
     * failure here yields null.
     */
    private fun installStamp(): Long? = try {
        // The int-flags overload of getPackageInfo is deprecated on newer API levels. Flags 0 asks
        // for no extra data.
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    } catch (e: Exception) {
        null
    }

    private fun LegacyOutboxMessage.toRow(): MessageRow {
        // A missing creation time falls back to the import moment. The same value is passed to
        // MessageRow.from, so it matches createdAt.
        val createdMs = createdAtEpochMs ?: System.currentTimeMillis()
        val atts = attachments.map {
            Attachment(kind = it.kind, url = it.url, name = it.name, size = it.size, mime = it.mime,
                durationMs = it.durationMs, waveform = it.waveform)
        }
        // Если файлы вложений потеряны, это помечается в тексте сообщения.
        val msg = ChatMessage(
            id = clientId,
            chatId = chatId,
            senderId = senderId ?: "",
            text = if (hasMissingFiles) ChatOutbox.lostFileNote(text) else text,
            createdAt = Instant.ofEpochMilli(createdMs),
            senderName = senderName,
            senderAvatar = senderAvatar,
            attachments = atts,
            replyToId = replyToId,
            replyToText = replyToText,
            replyToSender = replyToSender,
            replyToDeleted = replyToDeleted,
            forwardedFrom = forwardedFrom,
            status = SendStatus.Failed,
            type = type,
        )
        return MessageRow.from(msg, createdMs)
    }

    private companion object {
        const val TAG = "XionMigration"
    }
}

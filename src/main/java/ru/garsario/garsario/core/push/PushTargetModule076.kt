/*
 * Provides the app-wide singleton PushTargetLoader076. It passes in a server chat-list lookup and
 * a latest-message sync callback. On a push, the callback reads the current session epoch. If the
 * chat is not in the local database, it fetches that chat's summary from the server, then hands
 * off to MessagesRepository. MessagesRepository is wrapped in Lazy, so it is only resolved when a
 * push is handled.
 */
package ru.garsario.garsario.core.push

import dagger.Lazy
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.ChatVisibilityEpoch076
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.data.HistorySyncBoundary
import ru.garsario.garsario.feature.chats.data.MessagesRepository

@Module
@InstallIn(SingletonComponent::class)
object PushTargetModule076 {
    @Provides
    @Singleton
    fun loader(
        tokens: TokenStorage,
        db: AppDatabase,
        visibility: ChatVisibilityEpoch076,
        boundary: HistorySyncBoundary,
        commitFactory084: EpochCommitOpenHelper084,
        messages: Lazy<MessagesRepository>,
        api: ChatsApi,
    ): PushTargetLoader076 {
        // The same instance is used inside the sync callback and is also handed to the loader as
        // chatSummary135.
        val summary = object : PushChatSummary135 {
            override suspend fun get(
                chatId: String,
                epoch: Long,
                isCurrent: () -> Boolean,
            ): ChatSummary? {
                // Checking before the request stops a stale push from reaching the network.
                // Throwing cancellation, instead of returning null, makes callers abort rather
                // than treat the chat as missing.
                if (!isCurrent()) throw CancellationException("push135_stale_summary")
                val rows = api.myChats(
                    RequestSessionEpoch(epoch),
                )
                // Checked again because the epoch can stop being current while myChats is
                // suspended.
                if (!isCurrent()) throw CancellationException("push135_stale_summary")
                // A row matches only when its "id" is a JSON primitive whose string content equals
                // chatId. If no row matches, the result is null.
                return rows.firstOrNull {
                    (it["id"] as? JsonPrimitive)?.content == chatId
                }?.let(ChatSummary::fromJson)
            }
        }
        return PushTargetLoader076(
            tokens,
            db,
            PushTargetHttp076("https://backend.example/api"),
            visibility,
            boundary,
            commitFactory084,
            object : PushLatestSync120 { override suspend fun syncLatest(chatId: String, isCurrent: () -> Boolean): Boolean {
                // Read once, so the summary fetch and the message sync run under the same session
                // epoch.
                val epoch = tokens.sessionEpoch
                // Chats not stored locally are looked up in the server chat list
                val preview = if (db.chats().get(chatId) == null) {
                    summary.get(chatId, epoch, isCurrent)
                } else {
                    null
                }
                // The local table is queried again, so a chat row present by now also lets the
                // sync proceed.
                if (preview == null && db.chats().get(chatId) == null) {
                    throw IOException("push135_summary_unavailable")
                }
                // pushSummary135 is null whenever the chat was already stored locally.
                return messages.get().syncLatest(
                    chatId,
                    epoch,
                    isCurrent,
                    pushPreview135 = true,
                    pushSummary135 = preview,
                )
            } },
            storedVoice123 = { chatId, messageId, epoch, isCurrent ->
                messages.get().prepareStoredPushMedia128(chatId, messageId, epoch, isCurrent)
            },
            chatSummary135 = summary,
            preparePreview135 = true,
        )
    }
}

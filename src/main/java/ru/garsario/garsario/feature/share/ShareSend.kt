package ru.garsario.garsario.feature.share

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Resolves recipients, prepares the media and sends it, reporting progress; when there is a
 * single recipient its chat is opened afterwards.
 */
internal suspend fun ShareViewModel.sendShare(
    preview: SharePreview,
    selection: List<String>,
    caption: String,
    eligible: Set<String>,
    owner: String,
) {
    val prepared: MutableList<PreparedItem> = mutableListOf()
    // One progress slot per item plus a final slot for sending; with 3 items steps is 4, and item
    // index 1 at fraction 0.5 reports (1 + 0.5) / 4 = 0.375.
    val steps = preview.items.size + 1
    _progress.value = ShareProgress(0f, "Готовим…")
    try {
        val contactsById = contacts.value.associateBy { it.id }
        // Selections that resolve to the same chat collapse through distinct, so that chat gets
        // one delivery.
        val recipients =
            selection
                .map { id ->
                    if (id in eligible) {
                        id
                    } else {
                        // removePrefix returns the id unchanged when the prefix is absent, so
                        // peerId == id means the id is neither eligible nor a contact entry, and
                        // it is rejected.
                        val peerId = id.removePrefix("contact:")
                        if (peerId == id || !phoneBook.hasPermission() || !contactsById.containsKey(peerId)) {
                            throw ShareRejected("Получатель больше недоступен. Выберите получателей заново.")
                        }
                        // The signed-in account changed meanwhile; abandon the share.
                        if (auth.state.value.user?.id != owner) throw CancellationException()
                        // An existing eligible direct chat with this peer is reused; only
                        // otherwise is one created, and a null from createDirect rejects the
                        // share.
                        chats.value.firstOrNull { it.id in eligible && it.isDirect && it.peerId == peerId }?.id
                            ?: gateway.createDirect(peerId)
                            ?: throw ShareRejected("Получатель больше недоступен. Выберите получателей заново.")
                    }
                }
                .distinct()
        preview.items.forEachIndexed { index, item ->
            val label =
                if (preview.items.size > 1) "Готовим ${index + 1} из ${preview.items.size}…" else "Готовим…"
            // Reports the start of each item before its preparation begins.
            _progress.value = ShareProgress(index.toFloat() / steps, label)
            prepared +=
                media.prepare(item) { fraction ->
                    _progress.value = ShareProgress((index + fraction.coerceIn(0f, 1f)) / steps, label)
                }
        }
        // Preparation is complete here; with 3 items this reports 3 / 4 = 0.75.
        _progress.value = ShareProgress(preview.items.size.toFloat() / steps, "Отправляем…")
        val plan = SharePlan.layout(prepared, caption, preview.text)
        // Once started, sending runs to the end even if the caller is cancelled.
        withContext(NonCancellable) { deliver(recipients, plan, owner) }
        _progress.value = ShareProgress(1f, "Отправлено")
        // Prepared media is cleaned up on success as well as in every catch branch; prepared sits
        // outside try so those branches can reach it.
        cleanup(prepared)

        // singleOrNull yields null for zero or several recipients, which leads to
        // ShareOutcome.Sent.
        val primaryChatId = recipients.singleOrNull()
        val outcome: ShareOutcome =
            if (primaryChatId != null) {
                // Open the chat through the push-tap path, then read the row's title again for the outcome.
                pushTaps.openChat(primaryChatId, chatList.chat(primaryChatId)?.title)
                ShareOutcome.OpenChat(primaryChatId, chatList.chat(primaryChatId)?.title)
            } else {
                ShareOutcome.Sent
            }
        _outcome.trySend(outcome)
    } catch (cancelled: CancellationException) {
        cleanup(prepared)
        _progress.value = null
        // Rethrown after cleanup so the caller's cancellation still propagates.
        throw cancelled
    } catch (rejected: ShareRejected) {
        cleanup(prepared)
        _progress.value = null
        _error.value = rejected.message
    } catch (failure: Exception) {
        cleanup(prepared)
        _progress.value = null
        // Any other failure gets this generic message instead of its own.
        _error.value = "Не удалось подготовить отправку. Попробуйте ещё раз."
    }
}

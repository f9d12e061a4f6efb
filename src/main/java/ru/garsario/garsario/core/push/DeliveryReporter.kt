package ru.garsario.garsario.core.push

import android.util.Log

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import retrofit2.HttpException

import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.chats.data.ChatsApi

/**
 * Сообщает серверу, что push до устройства доставлен (см. [DeliveryPlan]).
 *
 * Ошибки отчёта не пробрасываются: они только пишутся в лог, а отмена
 * корутины передаётся дальше.
 */
@Singleton
class DeliveryReporter @Inject constructor(
    private val api: ChatsApi,
    private val tokens: TokenStorage
) {

    /**
     * Отмечает доставку по данным push: сначала по receipt, а если он не
     * принят и известен чат — по чату.
     */
    suspend fun report(data: Map<String, String>) {
        val plan = DeliveryPlan.of(data) ?: return
        try {
            when (plan) {
                is DeliveryPlan.Receipt -> {
                    val confirmed = attempt {
                        api.deliveredReceipt(buildJsonObject { put("receipt", plan.receipt) })
                    }
                    // Falls back to the chat only when the receipt call got an HTTP error. Network
                    // and other failures skip the fallback and are logged below.
                    if (!confirmed && plan.chatId != null) {
                        byChat(plan.chatId, plan.messageId)
                    }
                }

                is DeliveryPlan.ByChat -> byChat(plan.chatId, plan.messageId)
            }
        } catch (cancelled: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the catch below would
            // swallow coroutine cancellation.
            throw cancelled
        } catch (dropped: Exception) {
            Log.i(TAG, "доставка не отмечена: ${dropped.javaClass.simpleName}")
        }
    }

    private suspend fun byChat(chatId: String, messageId: String?) {
        // Без сохранённого токена отметку не отправляем.
        if (tokens.accessToken() == null) return

        try {
            api.delivered(chatId, buildJsonObject {
                // With no messageId the body is an empty JSON object.
                messageId?.let { put("messageId", it) }
            })
        } catch (notDeliverable: HttpException) {
            // Any other HTTP status goes up to report() and is only logged there.
            if (notDeliverable.code() != 404) throw notDeliverable
            // На 404 перезапрашиваем список чатов; ответ не используется.
            api.myChats()
        }
    }

    /**
     * Only an HTTP error counts as a refusal. Other exceptions propagate to the caller.
     */
    private suspend fun attempt(call: suspend () -> Unit): Boolean {
        return try {
            call()
            true
        } catch (refused: HttpException) {
            false
        }
    }

    private companion object {
        const val TAG = "XionDelivery"
    }
}

package ru.garsario.garsario.core.push

import dagger.Lazy

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import ru.garsario.garsario.core.badge.AppBadge
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls

/**
 * Маршрутизация уже расшифрованного payload — по `type`.
 * Входящий звонок и call_cancel передаются в IncomingCalls; message/missed_call/
 * other — локальное уведомление.
 */
@Singleton
class PushRouter @Inject constructor(
    private val badge: AppBadge,
    private val chats: ChatNotifications,
    private val incoming: Lazy<IncomingCalls>,
    private val log: CallLog,
    internal val delivery: DeliveryReporter,
    // Необязательный загрузчик цели разговора; без него сообщение показывается сразу.
    private val target: PushTargetLoader076? = null,
    // Необязательный координатор готовности; если он есть, показ сообщения делегируется ему.
    private val ready128: PushReadyCoordinator128? = null,
) {

    /**
     * Message context and the target load are taken from raw `data` before parsing, so they exist
     * even when parsing later fails. In that case they are simply dropped.
     */
    suspend fun handle(data: Map<String, String>, title: String?, body: String?) {
        // Контекст сообщения захватывается до любой дальнейшей обработки.
        val captured = if (data["type"] == "message") ready128?.capture(data, title, body) else null
        // Загрузка цели разговора подготавливается заранее и выполняется при показе сообщения.
        val targetLoad = if (data["type"] == "message") target?.captureConversation(data["chatId"], data["messageId"]) else null
        // Бейдж обновляется на каждый пуш (включая call/call_cancel).
        try { badge.updateFromPush(data["badge"]) } catch (_: Exception) { /* не роняем обработчик */ }
        // An unparseable payload ends here, but the badge has already been updated from it.
        val msg = PushParser.parse(data, title, body) ?: return
        when (msg) {
            is PushMessage.IncomingCall -> {
                log.add("пуш call room=${msg.roomId} call=${msg.callId}")
                // IncomingCalls is resolved through Lazy, so it is only obtained once a call or
                // cancel push arrives.
                incoming.get().onPushCall(msg)
            }
            is PushMessage.CallCancelled -> {
                log.add("пуш call_cancel room=${msg.roomId} call=${msg.callId}")
                incoming.get().onPushCancel(msg)
            }
            is PushMessage.ChatMessage -> {
                // Отчёт о доставке отправляется параллельно с подготовкой показа.
                coroutineScope {
                    launch { delivery.report(data) }
                    // При наличии координатора показ уведомления выполняет он.
                    if (ready128 != null) { ready128.receive(captured); return@coroutineScope }
                    val targetResult = targetLoad?.let { it() }
                    // With a loader configured, anything other than STORED hides the message,
                    // including a null prepared load.
                    if (target == null || targetResult == PushTargetResult076.STORED) {
                        chats.showMessage(msg)
                    }
                }
            }
            is PushMessage.MissedCall -> chats.showMissedCall(msg)
            is PushMessage.Other -> chats.showOther(msg)
        }
    }
}

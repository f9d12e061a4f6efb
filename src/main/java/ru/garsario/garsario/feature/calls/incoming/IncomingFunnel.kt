package ru.garsario.garsario.feature.calls.incoming

/** Воронка решения судьбы пришедшего звонка: звенящие и ожидающие звонки.
 *  Здесь нет ни диспатчеров, ни диска, ни экрана. */
class IncomingFunnel(val sessions: CallSessions) {
    /** Звонки, которые сейчас звенят. */
    private val list = ArrayList<IncomingCall>()

    /** Ожидающие звонки, пришедшие во время активного звонка, по ключу сессии. */
    private val waiting = LinkedHashMap<String, IncomingCall>()

    /**
     * ringing returns a copy, so callers cannot change the list. top is the most recently added
     * ringing call.
     */
    val ringing: List<IncomingCall> get() = list.toList()
    val top: IncomingCall? get() = list.lastOrNull()

    fun isRinging(key: String): Boolean = list.any { it.key == key }
    fun isWaiting(key: String): Boolean = waiting.containsKey(key)

    /** Возвращает звонок в ожидающие без проверок. */
    fun retainWaiting(call: IncomingCall) {
        // Overwrites any waiting call with the same key and leaves sessions and ringing untouched.
        waiting[call.key] = call
    }

    /** Перевод ожидающего звонка в звенящие. Звонок должен совпадать с
     *  ожидающим по комнате и времени прихода, сеанс не должен быть отменён,
     *  и с прихода должно пройти меньше 45 секунд. */
    fun promoteWaiting(call: IncomingCall, now: Long): Offer {
        val waited = waiting[call.key]
            ?: return Offer.Ignored("ожидающий уже решён")
        // Example: received at 10_000 and now 55_000 gives 45_000, which has already expired,
        // while 54_999 still rings.
        if (waited.roomId != call.roomId || waited.receivedAt != call.receivedAt ||
            sessions.isCancelled(call.key) ||
            now - waited.receivedAt >= 45_000L
        ) {
            return Offer.Ignored("ожидающий снят или истёк")
        }
        waiting.remove(call.key)
        // The stored waiting entry moves to ringing, not the passed call.
        list.add(waited)
        return Offer.Ring
    }

    /** Судьба только что пришедшего звонка: звоним, откладываем в ожидающие
     *  (если `callActive` — уже идёт звонок) или игнорируем с причиной. */
    fun offer(call: IncomingCall, callActive: Boolean): Offer = when {
        // Cancellation and duplicate checks run before tryMarkShown, so an ignored call never uses
        // up its show mark.
        call.roomId.isEmpty() -> Offer.Ignored("нет комнаты")
        sessions.isCancelled(call.key) -> Offer.Ignored("сеанс уже отменён")
        isRinging(call.key) -> Offer.Ignored("уже звонит")
        isWaiting(call.key) -> Offer.Ignored("ожидающий уже предложен")
        callActive -> when {
            sessions.tryMarkShown(call.key) -> {
                waiting[call.key] = call
                Offer.Waiting
            }
            else -> Offer.Ignored("ожидающий уже предложен")
        }
        // A false tryMarkShown ignores the call and leaves both lists unchanged.
        !sessions.tryMarkShown(call.key) -> Offer.Ignored("дубль показа")
        else -> {
            list.add(call)
            Offer.Ring
        }
    }

    /** Решение по звонку: помечает сеанс отменённым и убирает ключ — и из
     *  звенящих, и из ожидающих. Возвращает снятый звонок. */
    fun resolve(call: IncomingCall): IncomingCall? {
        // The key is marked cancelled even when it is in neither list, and null is returned then.
        // A ringing entry wins over a waiting one.
        sessions.markCancelled(call.key, call.hasSession)
        val fromWaiting = waiting.remove(call.key)
        val rung = list.indexOfFirst { it.key == call.key }
            .takeIf { it >= 0 }
            ?.let { list.removeAt(it) }
        return rung ?: fromWaiting
    }

    /** Отмена по комнате или по сеансу (`callId`, отличный от `roomId`).
     *  Возвращает снятые звонки. */
    fun cancel(roomId: String, callId: String): List<IncomingCall> {
        // Example: roomId "r1" with callId "c7" cancels by session. An empty callId, or one equal
        // to roomId, cancels by room.
        val sessionCancel = callId.isNotEmpty() && callId != roomId
        sessions.markCancelled(callId.ifEmpty { roomId }, sessionCancel)
        val all = list + waiting.values
        val matched = all.filter { call ->
            when {
                // When both are empty, every ringing and waiting call is removed.
                roomId.isEmpty() && callId.isEmpty() -> true
                // For a session cancel, calls with a session match only on callId. Calls without
                // one fall through to the room check.
                sessionCancel && call.hasSession -> call.callId == callId
                roomId.isEmpty() || call.roomId == roomId -> true
                else -> false
            }
        }
        val cancelled = matched.toSet()
        list.removeAll(cancelled)
        cancelled.forEach { waiting.remove(it.key) }
        return matched
    }

    /** Сброс звенящих (и ожидающих при `includeWaiting`). Возвращает снятые звонки. */
    fun clear(includeWaiting: Boolean = false): List<IncomingCall> {
        // The snapshot is taken before clearing, so the returned list outlives the clear.
        val dismissed = ringing + if (includeWaiting) waiting.values.toList() else emptyList()
        list.clear()
        if (includeWaiting) {
            waiting.clear()
        }
        return dismissed
    }

    sealed interface Offer {
        data object Ring : Offer
        data object Waiting : Offer
        data class Ignored(val reason: String) : Offer
    }
}

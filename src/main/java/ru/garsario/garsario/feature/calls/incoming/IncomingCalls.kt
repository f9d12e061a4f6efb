/*
 * Gathers incoming calls from push messages, socket events and the call API's handoff flow, turns
 * each into an IncomingCall and passes it through offer, where an IncomingFunnel decides under a
 * single lock whether the call rings, waits behind an active call or is ignored. After every
 * funnel change, publishLocked copies the funnel's ringing list and top call into the ringing and
 * current state flows. Accept, decline, cancel and timeout all end in afterResolved, which stops
 * the ringer, updates the notification and rewrites the pending candidate on disk. Disk writes run
 * on a single-threaded dispatcher, call-API and window work runs on the main looper, and
 * cancellation marks are loaded from disk once, before any funnel decision. start must run before
 * any socket or foreground event is handled.
 */
package ru.garsario.garsario.feature.calls.incoming

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.ChatNotifications
import ru.garsario.garsario.core.push.NotificationChannels
import ru.garsario.garsario.core.push.PushMessage
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.calls.log.CallsLogRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup

/**
 * Источник правды для экрана входящего звонка.
 *
 * Здесь собираются обе воронки: пуш и `call:ongoing` по сокету. Дальше оба пути делают
 * одно и то же: переводят событие в [IncomingCall] и отдают в [offer]. Дедупликация между ними
 * и общий список [ringing] — забота именно этого класса, чтобы пришедший и пушем, и сокетом
 * звонок звонил ровно раз.
 */
@Singleton
class IncomingCalls @Inject constructor(
    @ApplicationContext private val context: Context,
    private val callApi: Lazy<CallApi>,
    private val auth: Lazy<AuthRepository>,
    private val socket: SocketService,
    private val chats: ChatListRepository,
    private val ringer: IncomingCallRinger,
    private val notifier: IncomingCallNotifier,
    private val store: IncomingCallStore,
    private val overLock: CallOverLockScreen,
    private val visibility: AppVisibility,
    private val channels: NotificationChannels,
    private val chatNotifications: ChatNotifications,
    private val callsLog: CallsLogRepository,
    /** Родные имена контактов: при их наличии перекрывают пришедший в пуше/сокете «из чата». */
    private val contactNames: ContactNameLookup = ContactNameLookup.None,
    private val log: CallLog,
    private val scope: CoroutineScope,
    @IoDispatcher io: CoroutineDispatcher,
) {
    /**
     * Guards the funnel, the timeouts map and publishing to the flows; logging, the ringer, disk
     * and main-thread work are done after the lock is released.
     */
    private val lock = Any()

    /**
     * The funnel holds the ringing and waiting calls plus the cancellation marks kept by
     * CallSessions, which uses now as its clock.
     */
    private val funnel = IncomingFunnel(CallSessions(::now))

    /**
     * Written only by publishLocked, so it always matches funnel.ringing as of the last publish.
     */
    private val _ringing = MutableStateFlow<List<IncomingCall>>(emptyList())
    val ringing: StateFlow<List<IncomingCall>> = _ringing.asStateFlow()

    /**
     * The call the screen shows; null means nothing is on screen, and present, cancelled and
     * afterResolved branch on that.
     */
    private val _current = MutableStateFlow<IncomingCall?>(null)
    val current: StateFlow<IncomingCall?> = _current.asStateFlow()

    /**
     * The extra buffer lets tryEmit in cancelled succeed without suspending while collectors are
     * slow; with no subscriber the value is simply dropped.
     */
    private val _cancelledRooms = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val cancelledRooms: SharedFlow<String> = _cancelledRooms.asSharedFlow()

    /**
     * Like cancelledRooms but carries the call id too, and is emitted even when the room id is
     * empty.
     */
    private val _cancelledCalls = MutableSharedFlow<CancelEvent>(extraBufferCapacity = 16)
    internal val cancelledCalls: SharedFlow<CancelEvent> = _cancelledCalls.asSharedFlow()

    /**
     * One timer job per call key; read and written only under lock.
     */
    private val timeouts = HashMap<String, Job>()

    /** Однопоточная очередь для работы с диском — отдельно от UI. */
    private val disk = io.limitedParallelism(1)

    /**
     * Volatile because screen callbacks write it while main-handler posts and afterResolved read
     * it from other threads.
     */
    @Volatile
    private var screenVisible = false

    /** Отметки об отменах поднимаются с диска один раз. */
    @Volatile
    private var restored = false

    private val main = Handler(Looper.getMainLooper())
    /**
     * Makes start run once even if several callers race.
     */
    private val started = AtomicBoolean(false)

    private fun observeHandoffs() {
        scope.launch {
            // Each non-null handoff goes through present; a handoff with a non-positive receivedAt
            // gets now() there.
            callApi.get().incomingHandoff.collect { handoff -> handoff?.let { present(IncomingCall(it.roomId, it.callId, it.callerName, it.video, it.receivedAt, it.callerId)) } }
        }
    }

    /** Подключить входящие. Идемпотентно. */
    fun start() {
        // compareAndSet lets only the first caller through, so collectors and listeners are never
        // registered twice.
        if (!started.compareAndSet(false, true)) return
        observeHandoffs()
        visibility.start()
        // Каналы — до любого показа уведомления.
        channels.ensure()
        chatNotifications.start()
        overLock.start()
        // Отметки об отменах читаются с диска в дисковой очереди.
        scope.launch(disk) { ensureRestored() }
        // Only IncomingCall and CallEnded socket events matter here; all others are ignored.
        scope.launch {
            socket.events.collect { e ->
                when (e) {
                    is SocketEvent.IncomingCall -> onSocketOngoing(e.data)
                    is SocketEvent.CallEnded -> onSocketCancelled(e.data)
                    else -> Unit
                }
            }
        }
        scope.launch {
            // Only a true value triggers onAppForeground; false values are ignored.
            visibility.foreground.collect { if (it) onAppForeground() }
        }
    }

    // --- Вход: пуш ---------------------------------------------------------

    fun onPushCall(m: PushMessage.IncomingCall) {
        // A push call takes now() as receivedAt, so its 45-second window starts when the push
        // arrives.
        offer(IncomingCall(m.roomId, m.callId, m.callerName, m.video, now(), m.callerId, m.callerAvatarUrl), "пуш")
    }

    fun onPushCancel(m: PushMessage.CallCancelled) {
        cancelled(m.roomId, m.callId, "пуш")
    }

    // --- Вход: сокет -------------------------------------------------------

    private fun onSocketOngoing(data: JsonElement) {
        // Payloads that fail to parse are dropped silently.
        val p = parseOngoing(data) ?: return
        // If the auth state cannot be read, myId is null, and then any call with a non-null caller
        // is offered.
        val myId = try {
            auth.get().state.value.user?.id
        } catch (e: Exception) {
            null
        }
        // Свой же исходящий приходит в комнату и сюда — это не входящий.
        if (p.by == null || p.by == myId) return
        // The waiting flag only changes the source label in the log; the funnel gets the same call
        // either way.
        offer(
            IncomingCall(p.chatId, p.callId, p.callerName, p.video, now(), p.by, p.callerAvatarUrl),
            if (p.waiting) "сокет, ожидающий" else "сокет",
        )
    }

    private fun onSocketCancelled(data: JsonElement) {
        val p = parseCancelled(data) ?: return
        cancelled(p.roomId, p.callId, "сокет")
    }

    // --- Разрешение --------------------------------------------------------

    /** Показать вызов из экрана входящего. Возвращает, звонит ли он сейчас. */
    fun present(call: IncomingCall): Boolean {
        // A non-positive receivedAt is replaced with the current time, so the freshness check
        // below cannot reject it.
        val fresh = if (call.receivedAt <= 0L) call.copy(receivedAt = now()) else call
        // A call already ringing returns true without a second offer, so the ringer and timeout
        // are not restarted.
        val alreadyRinging = synchronized(lock) { funnel.isRinging(fresh.key) }
        if (alreadyRinging) return true
        // Stale calls skip offer: one received 50 s ago fails 50000 < 45000, so shown is false.
        val shown = now() - fresh.receivedAt < 45_000L && offer(fresh, "экран входящего", fromScreen = true)
        // When nothing is shown and nothing else is on screen, the leftover notification and
        // pending candidate are cleared.
        if (!shown && current.value == null) {
            notifier.cancel()
            persist { store.clearPending() }
        }
        return shown
    }

    /** Принять вызов. Возвращает, был ли вызов ещё живым. */
    fun accept(call: IncomingCall): Boolean {
        // Loads disk marks first so a call cancelled before a restart is seen as gone.
        ensureRestored()
        val removed: List<IncomingCall>
        val resolved: IncomingCall?
        val gone: Boolean
        synchronized(lock) {
            // A call counts as gone only if it is not ringing and is marked cancelled; a ringing
            // call is accepted even if marked.
            if (!funnel.isRinging(call.key) && funnel.sessions.isCancelled(call.key)) {
                gone = true
                resolved = null
                removed = emptyList()
            } else {
                gone = false
                // Принятый вызов снимает всех звонящих; остальные остаются ожидающими.
                resolved = funnel.resolve(call)
                // Every other ringing call is removed and passed to retainWaiting, so
                // offerWaitingOnMain, which skips keys the funnel does not report as waiting, can
                // hand them to the call API behind the accepted call.
                removed = funnel.clear()
                removed.forEach { funnel.retainWaiting(it) }
                publishLocked()
            }
        }
        if (gone) {
            // Even when the call is gone, afterResolved brings the ringer and notification in line
            // with current.
            log.add("входящий room=${call.roomId} call=${call.key}: «Принять», но вызов уже снят")
            afterResolved(emptyList())
            return false
        }
        log.add("входящий room=${call.roomId} call=${call.key}: принят")
        overLock.onAccepted()
        // acceptIncoming and the waiting offers share one main-thread block, so the accept always
        // reaches the call API first.
        onMain {
            callApi.get().acceptIncoming(call.roomId, call.callerName, call.video, null)
            removed.forEach { offerWaitingOnMain(it) }
        }
        afterResolved(listOfNotNull(resolved))
        return true
    }

    /**
     * Отклонить именно [call] — тот вызов, по которому нажали «Отклонить». Возвращает, был ли
     * вызов ещё живым.
     */
    fun decline(call: IncomingCall): Boolean {
        ensureRestored()
        val resolved: IncomingCall?
        val gone: Boolean
        synchronized(lock) {
            // Same gone rule as accept, so no decline is sent for a call that is already settled.
            if (!funnel.isRinging(call.key) && funnel.sessions.isCancelled(call.key)) {
                gone = true
                resolved = null
            } else {
                gone = false
                resolved = funnel.resolve(call)
                publishLocked()
            }
        }
        if (gone) {
            log.add("входящий room=${call.roomId} call=${call.key}: «Отклонить», но вызов уже решён — отказ не шлём")
            afterResolved(emptyList())
            return false
        }
        log.add("входящий room=${call.roomId} call=${call.key}: отклонён")
        // Both the room and the call key go to the call API, so only this call is declined.
        onMain { callApi.get().declineIncoming(call.roomId, call.key) }
        afterResolved(listOfNotNull(resolved))
        // A declined call may appear in the missed list, so it is refreshed.
        callsLog.refreshMissedLater()
        return true
    }

    /** Отказ из уведомления. [done] вызывается, когда отказ отправлен или слать нечего. */
    fun declineFromNotification(call: IncomingCall, done: () -> Unit) {
        // If decline reports the call as gone, there is nothing to send, so done runs at once.
        if (!decline(call)) {
            done()
            return
        }
        // Waits FLUSH_GRACE_MS (700 ms) on the scope, then runs done on the main thread.
        scope.launch {
            // Пауза, чтобы отказ успел уйти.
            delay(FLUSH_GRACE_MS)
            onMain(done)
        }
    }

    // --- Экран -------------------------------------------------------------

    /** Экран отображён — уведомление больше не нужно. */
    fun screenShown() {
        screenVisible = true
        notifier.cancel()
    }

    /**
     * Экран скрыт. [finishing] — экран закрывается сам, уведомление тогда не поднимаем.
     */
    fun screenHidden(interactive: Boolean, finishing: Boolean) {
        screenVisible = false
        // The notification comes back only when the screen leaves while interactive and not
        // finishing, and a call is still current.
        if (!finishing && interactive) current.value?.let { notifier.show(it) }
    }

    /** Аватар для показа: тот же источник, что и в списке чатов. */
    fun avatarUrl(roomId: String): Flow<String?> =
        chats.observeChat(roomId).map { it?.avatarUrl }.distinctUntilChanged()

    /** Аватар и id собеседника одним потоком. */
    fun avatar115(roomId: String): Flow<Pair<String?, String?>> =
        chats.observeChat(roomId).map { it?.avatarUrl to it?.peerId }.distinctUntilChanged()

    // --- Выход из аккаунта -------------------------------------------------

    /**
     * Прервать всё, что принадлежит сессии: экран, рингтон и кандидата на диске.
     * С [fence] — под защитой очистки сессии.
     */
    fun resetForLogout(fence: SessionCleanupFence? = null) {
        // With a fence, the whole reset runs inside fence.run; without one, it runs directly.
        val reset = { resetForLogoutNow(fence) }
        if (fence == null) reset() else fence.run(reset)
    }

    private fun resetForLogoutNow(fence: SessionCleanupFence?) {
        val dropped: List<IncomingCall>
        synchronized(lock) {
            // Every dropped call is marked cancelled, so later accept, decline or a restored
            // pending candidate for the same key treats it as gone.
            dropped = funnel.clear(true)
            dropped.forEach { funnel.sessions.markCancelled(it.key, it.hasSession) }
            // All timers are cancelled so none fires onTimeout after logout.
            timeouts.values.forEach { it.cancel() }
            timeouts.clear()
            publishLocked()
        }
        if (dropped.isNotEmpty()) {
            log.add("выход из аккаунта: сняты входящие ${dropped.joinToString { it.key }}")
        }
        // The ringer is stopped with the same fence the reset runs under.
        ringer.stop(fence)
        notifier.cancel()
        // The pending candidate is cleared on the disk queue, inside the fence when one is given.
        scope.launch(disk) {
            val clear = { store.clearPending() }
            if (fence == null) clear() else fence.run(clear)
        }
    }

    // --- Ядро воронки ------------------------------------------------------

    /**
     * Общий путь для пуша и сокета. [fromScreen] — вызов пришёл из уже открытого экрана,
     * поднимать UI не нужно.
     */
    private fun offer(call: IncomingCall, source: String, fromScreen: Boolean = false): Boolean {
        // Enrichment below needs the restored marks to be in the funnel before it decides.
        ensureRestored()
        // Показываем родное имя контакта, а не то, что прислал сервер.
        val peer = chats.current.value.firstOrNull { it.id == call.roomId && it.isDirect }
        // An explicit callerId wins; the chat peer is used only when it is missing.
        val peerId = call.callerId ?: peer?.peerId
        val enriched = call.copy(
            callerName = contactNames.name(peerId) ?: call.callerName,
            callerAvatarUrl = call.callerAvatarUrl ?: peer?.avatarUrl,
        )
        // If the call API cannot report its state, the call is treated as not busy, so the funnel
        // may ring it.
        val busy = try {
            callApi.get().isActive
        } catch (e: Exception) {
            false
        }
        // Flows are republished only for Ring; a Waiting decision does not change ringing or
        // current here.
        val decision = synchronized(lock) {
            val d = funnel.offer(enriched, busy)
            if (d == IncomingFunnel.Offer.Ring) publishLocked()
            d
        }
        return when (decision) {
            IncomingFunnel.Offer.Ring -> {
                log.add("входящий room=${call.roomId} call=${call.key} ($source): звоним")
                // Ringing starts the ringer and the 45 s timer, saves the candidate, and raises UI
                // unless the call came from an open screen.
                ringer.start()
                armTimeout(enriched)
                persist { store.savePending(enriched) }
                if (!fromScreen) presentUi()
                true
            }
            IncomingFunnel.Offer.Waiting -> {
                log.add("входящий room=${call.roomId} call=${call.key} ($source): идёт разговор — ожидающий")
                // Ждущий кандидат экраном не становится.
                notifier.cancel()
                persist { store.clearPending() }
                // Waiting calls get their own timer and are offered to the call API on the main
                // thread.
                armTimeout(enriched)
                onMain { offerWaitingOnMain(enriched) }
                false
            }
            is IncomingFunnel.Offer.Ignored -> {
                log.add("входящий room=${call.roomId} call=${call.key} ($source): пропущен — ${decision.reason}")
                // An ignored duplicate of a call that is already ringing still reports true to
                // present.
                synchronized(lock) { funnel.isRinging(call.key) }
            }
        }
    }

    /**
     * Must run on the main thread; it stops early if the call is no longer waiting or has been
     * cancelled in the meantime.
     */
    private fun offerWaitingOnMain(call: IncomingCall) {
        synchronized(lock) {
            if (!funnel.isWaiting(call.key) || funnel.sessions.isCancelled(call.key)) return
        }
        // An empty call id is passed as null.
        val callId = call.callId.ifEmpty { null }
        // Если ожидающий вызов не принят, он снимается из воронки.
        callApi.get().offerWaitingCall(
            call.roomId, callId, call.callerName, call.video, call.callerId, call.receivedAt,
        ) { accepted ->
            if (!accepted) {
                // A waiting call the call API refuses is resolved out of the funnel and cleaned up
                // like any other.
                val resolved = synchronized(lock) { funnel.resolve(call).also { publishLocked() } }
                afterResolved(listOfNotNull(resolved))
            }
        }
    }

    /** Вызов отменили. */
    private fun cancelled(roomId: String, callId: String, source: String) {
        ensureRestored()
        val removed = synchronized(lock) {
            // funnel.cancel returns the calls it removed for this room and call id.
            funnel.cancel(roomId, callId).also { publishLocked() }
        }
        log.add("отмена вызова room=$roomId call=$callId ($source): снято ${removed.size}")
        if (removed.isNotEmpty()) {
            afterResolved(removed)
            callsLog.refreshMissedLater()
        } else {
            // Nothing was removed, yet the marks snapshot is still saved and, with no current
            // call, the stray notification and candidate are cleared.
            persistCancelled()
            if (current.value == null) {
                notifier.cancel()
                persist { store.clearPending() }
            }
        }
        // The room event is sent only for a non-empty room id; the call event is always sent.
        if (roomId.isNotEmpty()) _cancelledRooms.tryEmit(roomId)
        _cancelledCalls.tryEmit(CancelEvent(roomId, callId))
    }

    /** 45 с истекли без ответа. */
    private fun onTimeout(call: IncomingCall) {
        val awaiting = synchronized(lock) {
            funnel.isWaiting(call.key)
        }
        // While the call API is still accepting this waiting call, the timeout retries every 100
        // ms; the retry job replaces the timer entry so a resolution can cancel it.
        if (awaiting && callApi.get().isAcceptingIncoming(call.roomId, call.key)) {
            // Ожидающий ещё принимается — проверим чуть позже.
            val retry = scope.launch {
                delay(100L)
                onTimeout(call)
            }
            synchronized(lock) {
                timeouts[call.key] = retry
            }
            return
        }
        // Captured before resolve, because resolve removes the call from the waiting set.
        val awaitedBefore = synchronized(lock) {
            funnel.isWaiting(call.key)
        }
        val resolved = synchronized(lock) {
            timeouts.remove(call.key)
            // This return leaves onTimeout itself: a call that is neither ringing nor waiting was
            // already settled.
            if (!funnel.isRinging(call.key) && !funnel.isWaiting(call.key)) return
            funnel.resolve(call).also { publishLocked() }
        } ?: return
        log.add("входящий room=${call.roomId} call=${call.key}: не ответили за 45 с")
        onMain {
            // A ringing call is always reported missed; a waiting one only if the call API still
            // lists it as unanswered.
            if (!awaitedBefore || callApi.get().hasUnansweredIncoming(call.roomId, call.key)) {
                callApi.get().missIncoming(call.roomId, call.key)
            }
        }
        afterResolved(listOf(resolved))
        callsLog.refreshMissedLater()
    }

    /**
     * Shared cleanup after any resolution: drops the timers of removed calls, saves the marks,
     * then either stops everything or moves on to the next current call.
     */
    private fun afterResolved(removed: List<IncomingCall>) {
        synchronized(lock) {
            removed.forEach { timeouts.remove(it.key)?.cancel() }
        }
        persistCancelled()
        val remaining = current.value ?: run {
            ringer.stop()
            notifier.cancel()
            persist { store.clearPending() }
            return
        }
        // На экране теперь следующий — уведомлению и кандидату нужны его данные.
        persist { store.savePending(remaining) }
        if (!screenVisible) notifier.show(remaining)
    }

    // --- Показ экрана ------------------------------------------------------

    /** Показать экран вызова в foreground или уведомление в фоне. */
    private fun presentUi() {
        // Posted so that current is read on the main thread after the publish that led here.
        main.post {
            val call = current.value
            if (call == null || screenVisible) return@post
            if (visibility.isForeground) {
                launchScreen(call)
                // Если экран так и не показался — уведомление.
                main.postDelayed({
                    if (screenVisible) return@postDelayed
                    current.value?.let { notifier.show(it) }
                }, SCREEN_FALLBACK_MS)
            } else {
                notifier.show(call)
            }
        }
    }

    private fun launchScreen(call: IncomingCall) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context;
            // failures are only logged.
            context.startActivity(IncomingCallIntents.screen(context, call).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w(TAG, "экран входящего не открылся: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Приложение стало видимым: повторно открыть экран текущего вызова или поднять отложенный
     * входящий с диска.
     */
    private fun onAppForeground() {
        if (current.value != null) {
            // After REOPEN_DELAY_MS (400 ms) the screen is reopened only if a call is still
            // current, hidden and the app is in the foreground.
            main.postDelayed({
                val call = current.value
                if (call != null && !screenVisible && visibility.isForeground) launchScreen(call)
            }, REOPEN_DELAY_MS)
            return
        }
        // With no current call, a saved candidate is revived on the disk queue; one received 30 s
        // ago and not cancelled is offered, one 50 s old is cleared.
        scope.launch(disk) {
            ensureRestored()
            val pending = runCatching { store.loadPending() }.getOrNull() ?: return@launch
            if (now() - pending.receivedAt < 45_000L) {
                val cancelled = synchronized(lock) { funnel.sessions.isCancelled(pending.key) }
                if (!cancelled) {
                    offer(pending, "отложенный входящий")
                    return@launch
                }
            }
            // Expired or cancelled candidates are removed; failures are ignored.
            runCatching { store.clearPending() }
        }
    }

    private fun armTimeout(call: IncomingCall) {
        // Counts down from receipt rather than from now: a call received 10 s ago waits 35000 ms,
        // and one older than 45 s fires at once.
        val remaining = (45_000L - (now() - call.receivedAt)).coerceAtLeast(0L)
        val job = scope.launch {
            delay(remaining)
            onTimeout(call)
        }
        // put returns the previous job for the key, which is cancelled, so each key has at most
        // one live timer.
        synchronized(lock) { timeouts.put(call.key, job)?.cancel() }
    }

    /** Перечитать публичные потоки из воронки; вызывается под [lock]. */
    private fun publishLocked() {
        _ringing.value = funnel.ringing
        _current.value = funnel.top
    }

    /** Поднять отметки об отменах с диска — лениво и один раз. */
    private fun ensureRestored() {
        // Double-checked: a fast volatile check, disk read outside the lock, then a recheck under
        // lock so the marks are imported exactly once, even if two callers read the disk.
        if (restored) return
        val loaded = runCatching { store.loadCancelled() }.getOrDefault(emptyMap())
        synchronized(lock) {
            if (restored) return
            funnel.sessions.importCancelled(loaded)
            restored = true
        }
    }

    /** Записать текущий снимок отметок об отменах на диск. */
    private fun persistCancelled() {
        // Snapshot taken under lock, then written on the single-thread disk queue, so writes land
        // in the order they were made.
        val snapshot = synchronized(lock) { funnel.sessions.exportCancelled() }
        persist { store.saveCancelled(snapshot) }
    }

    /** Выполнить [block] в дисковой очереди, мимо UI. */
    private fun persist(block: () -> Unit) {
        // Any failure inside block is swallowed by runCatching.
        scope.launch(disk) { runCatching { block() } }
    }

    /** Выполнить [block] на главном потоке. */
    private fun onMain(block: () -> Unit) {
        // Runs inline on the main thread; from any other thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        const val TAG = "XionIncoming"

        // Grace period used by declineFromNotification before calling done.
        const val FLUSH_GRACE_MS = 700L

        const val FLUSH_WAIT_MS = 8_000L

        /** Через сколько показать уведомление, если экран так и не появился. */
        const val SCREEN_FALLBACK_MS = 1_500L

        /** Пауза перед повторным открытием экрана при возврате в приложение. */
        const val REOPEN_DELAY_MS = 400L
    }
}

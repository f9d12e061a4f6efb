package ru.garsario.garsario.core.update

import android.os.Build
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.di.IoDispatcher
import ru.garsario.garsario.core.net.NetKind
import ru.garsario.garsario.core.net.NetWatch
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService

/**
 * Оркестратор автообновления.
 *
 * Два независимых пути, выбираемых [DistributionPolicy] на момент запуска:
 *
 *  - собственная проверка версии и скачивание APK
 *    ([onForeground], [fetch], [offer]...).
 *  - обновление через магазин ([checkStore], [onStoreForeground], [offerStore]...).
 */
@Singleton
class UpdateService @Inject constructor(
    private val api: UpdateApi,
    internal val installer: ApkInstaller,
    private val socket: SocketService,
    private val calls: CallApi,
    private val net: NetWatch,
    /** Обновление через магазин; используется, когда [DistributionPolicy.selfUpdate] == `false`. */
    internal val store: StoreUpdater,
    @Named("bare") http: OkHttpClient,
    internal val scope: CoroutineScope,
    @IoDispatcher private val io: CoroutineDispatcher,
) {
    private val policy = DistributionPolicy.current

    private companion object {
        /** Как часто сторож скачивания перепроверяет подсказку о медленном VPN. */
        const val HINT_TICK_MS = 1_000L

        /** Не чаще одной проверки в минуту — иначе каждый «на передний план» = запрос. */
        const val RECHECK_GAP_MS = 60_000L
    }

    /**
     * Compared with server version codes and with the version code of a downloaded APK.
     */
    private val currentCode: Int = 283

    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Одноразовые сообщения: «вышло обновление», «не удалось скачать».
     *  [extraBufferCapacity] — чтобы `tryEmit` не отбрасывал сообщения при медленном подписчике. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** Защита от повторного [start]. */
    private val started = AtomicBoolean(false)
    private val downloader = ApkDownloader(http)

    /** Наибольшая уже предложенная версия. */
    @Volatile private var offeredCode = 0

    /** Время последней проверки — для кулдауна [RECHECK_GAP_MS]. */
    @Volatile private var lastCheckAt = 0L

    /** Версия, ради которой пользователь ушёл в настройки за разрешением установки;
     *  по возврату с разрешением сразу качаем. */
    @Volatile private var awaitingPermission: AppVersionInfo? = null

    /** Обновление, которое решили не предлагать на звонке. При выходе со звонка предлагается. */
    @Volatile private var deferredOffer: AppVersionInfo? = null

    /** Приложение на переднем плане — только тогда можно открыть установщик. */
    @Volatile private var foreground = false

    // --- Ветка магазина (policy.selfUpdate == false) ---

    /** Предложение из магазина, показ которого отложен звонком — поднимется при выходе. */
    @Volatile private var storeDeferred = false

    /** Предложили ли уже обновление из магазина в этом запуске. */
    @Volatile private var storeOfferedThisRun = false

    /**
     * orEmpty guards against a null array, so downloadUrl always gets a list.
     */
    private val supportedAbis: List<String> = Build.SUPPORTED_ABIS?.toList().orEmpty()

    fun start() {
        // compareAndSet makes repeated or concurrent start calls run the setup once.
        if (!started.compareAndSet(false, true)) return
        // In store mode none of the self-update collectors below are started.
        if (!policy.selfUpdate) return startStore()
        scope.launch {
            socket.events.collect { e ->
                if (e is SocketEvent.UpdateAvailable) onAnnounced()
            }
        }

        // Отложенное звонком предложение показываем, когда звонок закончился.
        scope.launch {
            // Mapping to a Boolean with distinctUntilChanged reacts only to call start and end,
            // not to every summary update.
            calls.summary.map { it != null }
                .distinctUntilChanged()
                .collect { active ->
                    if (!active) deferredOffer?.let { offer(it, false) }
                }
        }

        // ProcessLifecycleOwner.addObserver требует main-looper.
        scope.launch(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        // Set before onForeground() so an install triggered from it sees the app
                        // in front.
                        foreground = true
                        onForeground()
                    }

                    override fun onStop(owner: LifecycleOwner) {
                        foreground = false
                    }
                },
            )
        }

        // Признак VPN в состоянии — для подсказки о медленном скачивании.
        scope.launch {
            // Seeds the current network first, so vpn is correct before the first change arrives.
            _state.update { it.copy(vpn = net.current() == NetKind.Vpn) }
            net.changes().collect { k -> _state.update { it.copy(vpn = k == NetKind.Vpn) } }
        }

        scope.launch { checkAndPrompt(silent = true) }
    }

    // --- Публичный API ---

    /**
     * Проверить обновление и предложить его. [silent] — фоновая проверка: предложение
     * не показывается поверх звонка, а откладывается до его конца.
     */
    suspend fun checkAndPrompt(silent: Boolean = true): UpdateCheckResult {
        // silent is inverted: a non-silent check is user-asked and shown even during a call.
        if (!policy.selfUpdate) return checkStore(!silent)

        val info = fetch() ?: return UpdateCheckResult.Failed
        if (!info.isNewerThan(currentCode)) return UpdateCheckResult.UpToDate
        offer(info, !silent)
        return UpdateCheckResult.Offered
    }

    /** Сервер объявил о новой версии — перепроверяем и предлагаем. */
    private suspend fun onAnnounced() {
        val info = fetch() ?: return
        if (info.isNewerThan(currentCode)) offer(info, false)
    }

    /** Возврат на передний план: доустановить скачанное в фоне, продолжить после выдачи
     *  разрешения или перепроверить версию (не чаще [RECHECK_GAP_MS]). */
    fun onForeground() {
        if (!policy.selfUpdate) return onStoreForeground()

        // APK скачался, пока приложение было в фоне, — ставим сейчас.
        // Берём и сразу сбрасываем, чтобы не ставить повторно.
        val pending = pendingInstall
        if (pending != null) {
            // Cleared before launching, so a second onStart cannot install the same file twice.
            // The return skips the version recheck this time.
            pendingInstall = null
            scope.launch { install(pending) }
            return
        }
        val awaiting = awaitingPermission
        if (awaiting != null) {
            // Consumed once. If permission is still missing, execution falls through to the normal
            // recheck.
            awaitingPermission = null
            if (installer.canInstall()) {
                startDownload(awaiting)
                return
            }
        }

        // «Уже что-то предлагаем» — не беспокоим.
        if (_state.value.prompt != null) return
        // Also reached when permission was awaited but is still not granted.
        if (System.currentTimeMillis() - lastCheckAt < RECHECK_GAP_MS) return
        scope.launch {
            val info = fetch() ?: return@launch
            // A version already offered, for example one that was dismissed, is not offered again
            // on return. onAnnounced and checkAndPrompt do not apply this filter.
            if (info.isNewerThan(currentCode) && info.versionCode > offeredCode) {
                offer(info, false)
            }
        }
    }

    /** Отказ или «позже» — закрыть предложение. */
    fun dismissOffer() = _state.update {
        // Only Offer and StoreReady are dismissed. Download and permission prompts have their own
        // cancel actions.
        if (it.prompt is UpdatePrompt.Offer || it.prompt is UpdatePrompt.StoreReady) it.copy(prompt = null)
        else it
    }

    // =============================================================
    // Ветка магазина (policy.selfUpdate == false).
    // =============================================================

    private fun startStore() {
        scope.launch { store.state.collect { if (it.downloaded) showStoreReady() } }

        // Не поверх звонка: отложенное показываем, когда звонок закончился.
        scope.launch {
            calls.summary.map { it != null }
                .distinctUntilChanged()
                .collect { active ->
                    if (active) return@collect
                    // A store download that finished during the call is shown once the call ends.
                    if (store.state.value.downloaded) showStoreReady()
                    if (storeDeferred) {
                        storeDeferred = false
                        offerStore(userAsked = false)
                    }
                }
        }

        // Перепроверяем при каждом возврате на передний план (с кулдауном [RECHECK_GAP_MS]).
        scope.launch(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) = onStoreForeground()
                },
            )
        }

        scope.launch { checkStore(userAsked = false) }
    }

    private suspend fun checkStore(userAsked: Boolean): UpdateCheckResult {
        // Shares lastCheckAt with the self-update path for the same cooldown.
        lastCheckAt = System.currentTimeMillis()
        return when (store.check()) {
            StoreCheck.Failed -> UpdateCheckResult.Failed
            StoreCheck.UpToDate -> UpdateCheckResult.UpToDate
            StoreCheck.Available -> {
                // Обновление могло уже скачаться фоном — тогда сразу "готово", а не "предлагаем".
                val s = store.state.value
                when {
                    s.downloaded -> showStoreReady(force = userAsked)
                    // A background check while a download is in progress says nothing; only a
                    // user-asked one reports it.
                    s.downloading -> if (userAsked) _messages.tryEmit("Обновление уже скачивается")
                    else -> offerStore(userAsked)
                }
                UpdateCheckResult.Offered
            }
        }
    }

    /** Возврат на передний план — как [onForeground]: перепроверить, не чаще [RECHECK_GAP_MS]. */
    private fun onStoreForeground() {
        if (_state.value.prompt != null) return
        if (System.currentTimeMillis() - lastCheckAt < RECHECK_GAP_MS) return
        scope.launch { checkStore(userAsked = false) }
    }

    /** Предложить обновление из магазина. Фоновое предложение поверх звонка
     *  откладывается до его конца ([storeDeferred]). */
    private fun offerStore(userAsked: Boolean) {
        if (!StoreOfferRule.shouldOffer(store.state.value, userAsked, storeOfferedThisRun)) return
        if (!userAsked && calls.isActive) {
            storeDeferred = true
            return
        }
        // Marked only when actually shown; a deferred offer does not count.
        storeOfferedThisRun = true
        // An existing prompt is left in place.
        _state.update { if (it.prompt == null) it.copy(prompt = UpdatePrompt.StoreOffer) else it }
    }

    /** Баннер «обновление скачалось». Без [force] поверх звонка не показывается. */
    private fun showStoreReady(force: Boolean = false) {
        if (!force && calls.isActive) return
        _state.update { if (it.prompt == null) it.copy(prompt = UpdatePrompt.StoreReady) else it }
    }

    /** «Скачать» — закрываем предложение и запускаем поток обновления магазина. */
    fun launchStoreFlow(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        // Only StoreOffer is cleared; other prompts stay while the store flow starts.
        _state.update { if (it.prompt is UpdatePrompt.StoreOffer) it.copy(prompt = null) else it }
        store.startFlexible(launcher)
    }

    /** Результат системного диалога обновления. */
    fun onStoreFlowResult(accepted: Boolean) {
        store.onFlowResult(accepted)
        // A declined dialog produces no message.
        if (accepted) _messages.tryEmit("Обновление скачивается — можно пользоваться приложением")
    }

    /** «Обновить» в [UpdatePrompt.StoreReady] — ставим скачанное. */
    fun completeStoreUpdate() {
        _state.update { if (it.prompt is UpdatePrompt.StoreReady) it.copy(prompt = null) else it }
        store.completeUpdate()
    }

    // --- действия по кнопкам диалога ---

    /** Нет разрешения на установку — сначала просим его, иначе сразу качаем. */
    fun acceptOffer(info: AppVersionInfo) {
        if (!installer.canInstall()) {
            _state.update { it.copy(prompt = UpdatePrompt.NeedPermission(info)) }
            return
        }
        startDownload(info)
    }

    /** «Настройки» в [UpdatePrompt.NeedPermission]. */
    fun openInstallSettings(info: AppVersionInfo) {
        _state.update { it.copy(prompt = null) }
        // Set before opening settings so the next onForeground sees it, and reset if settings fail
        // to open.
        awaitingPermission = info
        if (!installer.openInstallSettings()) {
            // Настройки не открылись — сообщаем пользователю, иначе он ничего не увидит.
            awaitingPermission = null
            _messages.tryEmit(
                "Не удалось открыть настройки телефона — разрешите HEON установку приложений вручную",
            )
        }
    }

    fun cancelPermission() = _state.update {
        if (it.prompt is UpdatePrompt.NeedPermission) it.copy(prompt = null) else it
    }

    fun cancelDownload() {
        // Both the HTTP call and the job are cancelled, and the prompt is cleared at once without
        // waiting for the job to end.
        downloader.activeCall?.cancel()
        downloadJob?.cancel()
        finishDownloadPrompt()
    }

    // --- внутреннее ---

    private suspend fun fetch(): AppVersionInfo? {
        // Stamped before the request, so a failed check also starts the cooldown.
        lastCheckAt = System.currentTimeMillis()
        return try {
            api.version().let {
                val info = AppVersionInfo.fromJson(it)
                _state.update { s ->
                    s.copy(
                        available = info.isNewerThan(currentCode),
                        latest = info,
                    )
                }
                info
            }
        } catch (e: CancellationException) {
            // Отмену важно не проглотить — дальше structured concurrency ждёт это.
            throw e
        } catch (e: Exception) {
            // Сеть/сервер — не повод пугать; до следующего захода на передний план.
            null
        }
    }

    private fun offer(info: AppVersionInfo, force: Boolean) {
        if (!force && calls.isActive) {
            // Не поверх звонка — предложим, когда он закончится.
            deferredOffer = info
            return
        }
        // An offer shown directly also drops any offer deferred by a call.
        deferredOffer = null
        // offeredCode only ever grows.
        if (info.versionCode > offeredCode) offeredCode = info.versionCode
        _state.update {
            // Другие плашки (скачивание, разрешение) не перебиваем.
            if (it.prompt == null || it.prompt is UpdatePrompt.Offer) {
                it.copy(prompt = UpdatePrompt.Offer(info))
            } else {
                it
            }
        }
    }

    // --- скачивание ---

    @Volatile private var downloadJob: Job? = null

    private data class PendingInstall(val file: File, val url: String)

    /** Скачанный APK, который ждёт возврата приложения на передний план. */
    @Volatile private var pendingInstall: PendingInstall? = null

    private fun startDownload(info: AppVersionInfo) {
        // If no URL suits the device ABIs, nothing happens and the current prompt stays.
        val url = info.downloadUrl(supportedAbis) ?: return
        val busy = downloadJob
        // Only one download runs at a time; accepting again while it is active does nothing.
        if (busy != null && busy.isActive) return

        // Set before the job starts, so the UI shows 0% at once. It replaces whatever prompt was
        // shown.
        _state.update { it.copy(prompt = UpdatePrompt.Downloading(0.0)) }
        downloadJob = scope.launch {
            val file = installer.updateFile()

            // Уже скачанный APK этой версии повторно не качаем.
            val ready = withContext(io) {
                // A leftover file is reused only if it parses and has exactly the offered version
                // code.
                val existing = installer.inspect(file)
                existing is ApkCheck.Ok && existing.versionCode == info.versionCode.toLong()
            }
            if (!ready) {
                val ok = try {
                    download(url, file)
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    false
                }
                if (!ok) {
                    finishDownloadPrompt()
                    _messages.tryEmit("Не удалось скачать обновление")
                    return@launch
                }
                // Проверяем скачанный файл до установки.
                when (val check = withContext(io) { installer.inspect(file) }) {
                    ApkCheck.Broken -> {
                        withContext(io) { file.delete() }
                        finishDownloadPrompt()
                        _messages.tryEmit("Файл обновления повреждён. Попробуйте ещё раз.")
                        return@launch
                    }
                    is ApkCheck.Ok -> if (check.versionCode <= currentCode) {
                        withContext(io) { file.delete() }
                        finishDownloadPrompt()
                        _messages.tryEmit("У вас последняя версия")
                        return@launch
                    }
                }
            }
            // The progress banner is cleared before install, including when a ready file was
            // reused.
            finishDownloadPrompt()

            // В фоне установщик не открыть — ждём возврата на передний план.
            val target = PendingInstall(file, url)
            // pendingInstall is picked up by onForeground when the app returns.
            if (!foreground) {
                pendingInstall = target
                return@launch
            }
            install(target)
        }
    }

    /**
     * Состояние одного скачивания. Общее для коллбэка прогресса и сторожа скорости,
     * которые работают в разных потоках, поэтому доступ — под `synchronized`.
     */
    private class DownloadMeter(val startedAt: Long) {
        /**
         * Sentinels: total -1 means the size is unknown, startBytes -1 means no callback yet, and
         * shownPercent -1 makes the first 0% publish.
         */
        var got = 0L
        var total = -1L
        var startBytes = -1L
        var shownPercent = -1
        var slowVpn = false
    }

    /**
     * Скачать [url] в [target]: прогресс — в [UpdatePrompt.Downloading], а пока идёт
     * скачивание, сторож раз в [HINT_TICK_MS] решает, не показать ли подсказку о медленном VPN.
     */
    private suspend fun download(url: String, target: File) {
        withContext(io) {
            val clock = DownloadMeter(startedAt = SystemClock.elapsedRealtime())

            // Пишет прогресс на экран; [fraction] == null — только обновить подсказку о VPN.
            fun publish(fraction: Double?) {
                synchronized(clock) {
                    if (!_state.value.vpn) {
                        // Leaving the VPN clears the hint. Once set, it is not recomputed, so it
                        // stays until the VPN goes away.
                        clock.slowVpn = false
                    } else if (!clock.slowVpn && clock.startBytes >= 0) {
                        clock.slowVpn = VpnHint.duringDownload(
                            true,
                            SystemClock.elapsedRealtime() - clock.startedAt,
                            clock.got - clock.startBytes,
                            clock.total,
                        )
                    }
                    val slowVpn = clock.slowVpn
                    _state.update { s ->
                        val down = s.prompt as? UpdatePrompt.Downloading
                        if (down != null) {
                            // A null fraction keeps the previous progress and refreshes only the
                            // hint. Late callbacks after the prompt was cleared or replaced are
                            // ignored, so they cannot bring the progress banner back.
                            s.copy(prompt = UpdatePrompt.Downloading(fraction ?: down.progress, slowVpn))
                        } else {
                            s
                        }
                    }
                }
            }

            // Without cancelling this ticker in the finally block, withContext would wait forever
            // for the endless loop. It lets the slow-VPN hint appear even when progress callbacks
            // stall and no new percent arrives.
            val guard = launch {
                while (true) {
                    delay(HINT_TICK_MS)
                    publish(null)
                }
            }
            try {
                downloader.download(url, target) { copied, total ->
                    // Публикуем только при смене целого процента.
                    val fraction = synchronized(clock) {
                        // The first reported byte count becomes the baseline, so the VPN speed
                        // estimate counts only bytes received after the first callback.
                        if (clock.startBytes < 0) clock.startBytes = copied
                        clock.got = copied
                        clock.total = total
                        if (total <= 0) null else {
                            // Integer percent in Long arithmetic. For example, 5_300_000 of
                            // 10_000_000 gives 53, so the state is written at most about 101 times
                            // per download. When total is zero or less the size is unknown: no
                            // fraction is published and the bar keeps its last value.
                            val percent = (100 * copied / total).toInt()
                            if (percent == clock.shownPercent) null
                            else {
                                clock.shownPercent = percent
                                copied.toDouble() / total
                            }
                        }
                    }
                    fraction?.let { publish(it) }
                }
            } finally {
                guard.cancel()
            }
        }
    }

    // --- установка ---

    private suspend fun install(p: PendingInstall) {
        // Установщик запускается с главного потока; null — открылся.
        val problem = withContext(Dispatchers.Main) { installer.install(p.file) } ?: return

        // Установщик не открылся — объясняем причину и даём скачать через браузер.
        _messages.tryEmit("Не удалось открыть установщик: $problem")
        withContext(Dispatchers.Main) { installer.openInBrowser(p.url) }
    }

    private fun finishDownloadPrompt() = _state.update {
        if (it.prompt is UpdatePrompt.Downloading) it.copy(prompt = null) else it
    }
}

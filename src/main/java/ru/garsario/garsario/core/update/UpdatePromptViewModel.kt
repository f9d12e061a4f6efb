package ru.garsario.garsario.core.update

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary

/**
 * Тонкий VM для update-баннера. Отдаёт Compose состояние [UpdateState]
 * и дёргает `acceptOffer` / `dismissOffer` / `cancelDownload` /
 * `openInstallSettings` по тапам.
 *
 * Сервис запускается при создании VM, а [onResume] пересчитывает состояние
 * при возврате с install-settings/install dialog.
 */
@HiltViewModel
class UpdatePromptViewModel @Inject constructor(
    private val service: UpdateService,
    calls: CallApi,
) : ViewModel() {
    /**
     * These are the service's own flows, so this VM keeps no separate copy of the state.
     */
    val state: StateFlow<UpdateState> = service.state
    val messages: SharedFlow<String> = service.messages

    /** Текущий звонок (из [CallApi]). */
    val call: StateFlow<CallSummary?> = calls.summary

    /**
     * This runs once per VM instance, so a configuration change that keeps the VM does not call
     * start again.
     */
    init {
        service.start()
    }

    /** Activity onResume-hook: вернулся с install-settings/install-intent — пере-считать state. */
    fun onResume() {
        service.onForeground()
    }

    /**
     * This is the «Later» tap on the Offer banner.
     */
    fun later() {
        service.dismissOffer()
    }

    /** Тап `Offer`-баннера → Скачать. */
    fun update(info: AppVersionInfo) {
        service.acceptOffer(info)
    }

    /** Тап `NeedPermission`-CTA → Настройки (система гайдит «Установка неизвестных приложений»). */
    fun openSettings(info: AppVersionInfo) {
        service.openInstallSettings(info)
    }

    /** Тап `NeedPermission`-«Отмена». */
    fun cancelPermission() {
        service.cancelPermission()
    }

    /** Тап «Отмена» во время `Downloading`. */
    fun cancelDownload() {
        service.cancelDownload()
    }

    // ── Обновление через магазин ──
    fun launchStore(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        // The Activity must register the launcher before it is started, and its result feeds
        // storeFlowResult.
        service.launchStoreFlow(launcher)
    }

    /**
     * Pass the launcher's result here, where accepted is the user's decision in the store dialog.
     */
    fun storeFlowResult(accepted: Boolean) {
        service.onStoreFlowResult(accepted)
    }

    fun restartForUpdate() {
        service.completeStoreUpdate()
    }
}

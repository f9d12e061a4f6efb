/*
 * Renders the app-update UI driven by an update view model: it collects the model's prompt state
 * and call state and shows at most one dialog for the current prompt, plus a snackbar for the
 * model's messages. Dialog buttons only forward to model methods, so each change comes back
 * through the state flow and recomposes a different branch. The store update flow is started
 * through an activity-result launcher, and its OK-or-not outcome is returned to the model as a
 * boolean. Every resume is reported so the model can react after the user returns from elsewhere.
 * While the call screen is open, no dialog is composed, but the snackbar host stays in place.
 */
package ru.garsario.garsario.core.update

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

/**
 * By default the model is the Hilt view model scoped to the nearest view model store owner, so
 * callers normally pass nothing.
 */
@Composable
fun UpdatePromptHost(model: UpdatePromptViewModel = hiltViewModel()) {
    // Both flows are collected with lifecycle awareness: collection pauses below STARTED and the
    // last value is kept for recomposition.
    val state by model.state.collectAsStateWithLifecycle()
    // A null call state counts as no call screen open, so dialogs can show before any call state
    // arrives.
    val callState by model.call.collectAsStateWithLifecycle()
    // The snackbar state is remembered across recompositions. The effect below is keyed on model
    // and collects messages while this host is composed. Because showSnackbar suspends until the
    // snackbar is dismissed, messages appear one after another in arrival order.
    val snackbarHostState = remember { SnackbarHostState() }

    // Сообщения модели показываются снекбаром.
    LaunchedEffect(model) { model.messages.collect { snackbarHostState.showSnackbar(it) } }

    // Результат системного потока обновления через магазин.
    val storeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> model.storeFlowResult(result.resultCode == Activity.RESULT_OK) }

    // Возврат на экран (например, из настроек) передаётся модели.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.onResume() }

    // Пока открыт экран звонка, диалоги обновления не показываются.
    if (callState?.screenOpen != true) {
        // Exactly one branch is composed per prompt. The lambdas capture s.info, so update and
        // openSettings receive the info of the prompt on screen. For Offer, the VPN hint shows
        // only when the distribution policy enables it and VpnHint.inOffer accepts the current VPN
        // state.
        when (val s = state.prompt) {
            is UpdatePrompt.Offer -> OfferDialog(
                info = s.info,
                vpn = DistributionPolicy.current.vpnHint && VpnHint.inOffer(state.vpn),
                onLater = model::later,
                onUpdate = { model.update(s.info) },
            )
            is UpdatePrompt.NeedPermission -> PermissionDialog(
                onCancel = model::cancelPermission,
                onOpenSettings = { model.openSettings(s.info) },
            )
            is UpdatePrompt.Downloading -> DownloadDialog(
                progress = s.progress,
                slowVpn = s.slowVpn,
                onCancel = model::cancelDownload,
            )
            // The effect is keyed on the StoreOffer object, so launchStore runs once when this
            // state is entered, not on every recomposition. It runs again only if this branch
            // leaves composition and returns, for example when the call screen closes while the
            // prompt is still StoreOffer.
            UpdatePrompt.StoreOffer -> LaunchedEffect(s) { model.launchStore(storeLauncher) }
            // Later here calls the same model.later as the offer dialog does.
            UpdatePrompt.StoreReady -> StoreReadyDialog(
                onLater = model::later,
                onRestart = model::restartForUpdate,
            )
            // With no prompt, only the snackbar host is composed.
            null -> Unit
        }
    }

    // Снекбар внизу экрана, над системной навигацией, с отступом 80dp.
    Box(Modifier.fillMaxSize()) {
        // The host sits in a full-size Box so it can be aligned to the bottom center whatever the
        // caller's layout is.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 80.dp),
        )
    }
}

/**
 * For a mandatory update the dismiss button is left out and every dismiss request is ignored, so
 * Update is the only way out.
 */
@Composable
private fun OfferDialog(
    info: AppVersionInfo,
    vpn: Boolean,
    onLater: () -> Unit,
    onUpdate: () -> Unit,
) {
    AlertDialog(
        // Обязательное обновление нельзя отложить: back и клик вне диалога его не закрывают.
        onDismissRequest = { if (!info.mandatory) onLater() },
        confirmButton = { Button(onClick = onUpdate) { updateLabel() } },
        dismissButton = if (info.mandatory) null else ({ TextButton(onClick = onLater) { laterLabel() } }),
        title = { Text(info.offerTitle) },
        text = {
            // Длинный текст предложения прокручивается.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The hint comes first, above the offer text, inside the same scrolling column.
                if (vpn) VpnHintRow()
                Text(info.offerText)
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !info.mandatory,
            dismissOnClickOutside = !info.mandatory,
        ),
    )
}

/**
 * Back and outside taps call onCancel, the same as the Cancel button.
 */
@Composable
private fun PermissionDialog(onCancel: () -> Unit, onOpenSettings: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { Button(onClick = onOpenSettings) { openSettingsLabel() } },
        dismissButton = { TextButton(onClick = onCancel) { cancelPermissionLabel() } },
        title = { permissionTitle() },
        text = { permissionText() },
    )
}

@Composable
private fun DownloadDialog(progress: Double, slowVpn: Boolean, onCancel: () -> Unit) {
    // Progress is a fraction in 0..1, as the range info below shows. One string serves as both the
    // visible text and the bar's accessibility state, so the two always agree.
    val percent = RuFormats.updateDownloadProgress(progress) // текст прогресса, он же описание состояния индикатора
    // Cancel sits in the confirm slot and is the only way to leave this dialog.
    AlertDialog(
        onDismissRequest = {}, // во время скачивания диалог не закрывается
        confirmButton = { TextButton(onClick = onCancel) { cancelLabel() } },
        title = { downloadTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Индикатор сообщает процент через stateDescription; диапазон задаётся только
                // при известном прогрессе, иначе индикатор неопределённый.
                val range = if (progress > 0.0) progress.toFloat() else null
                // For progress 0.42, range is 0.42, the bar is determinate and the range info is
                // 0.42 within 0..1. For progress 0.0, range is null, the bar is indeterminate and
                // it reports only the text state. mergeDescendants false keeps the bar as its own
                // accessibility node, separate from the percent text.
                val barSemantics = Modifier.fillMaxWidth().height(8.dp).semantics(mergeDescendants = false) {
                    stateDescription = percent
                    if (range != null) progressBarRangeInfo = ProgressBarRangeInfo(range, 0f..1f)
                }
                // Both variants share barSemantics, so the size and accessibility data are the
                // same whichever bar is shown.
                if (range != null) LinearProgressIndicator(
                    progress = { range },
                    modifier = barSemantics,
                ) else LinearProgressIndicator(modifier = barSemantics)
                Text(percent, style = MaterialTheme.typography.bodyLarge)
                // Here the hint depends only on slowVpn from the prompt, not on the
                // distribution-policy check used by the offer.
                if (slowVpn) VpnHintRow()
            }
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

/**
 * Back and outside taps count as Later.
 */
@Composable
private fun StoreReadyDialog(onLater: () -> Unit, onRestart: () -> Unit) {
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = { Button(onClick = onRestart) { restartLabel() } },
        dismissButton = { TextButton(onClick = onLater) { storeLaterLabel() } },
        title = { storeReadyTitle() },
        text = { storeReadyText() },
    )
}

/**
 * Подсказка, что через включённый VPN обновление может скачиваться дольше.
 * Только информация, скачивание не запрещается.
 */
@Composable
private fun VpnHintRow() {
    // With mergeDescendants true and a null icon description, the row is announced as its text
    // alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp))
            .padding(12.dp)
            // Иконка декоративная, строка читается одной единицей доступности.
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            XionIcons.shieldOutlined,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        // The hint is a literal string, so it does not follow the device locale.
        Text(
            text = "Включён VPN — через него обновление может скачиваться несколько минут. " +
                "Без VPN — за несколько секунд. Можно выключить VPN на время скачивания.",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Fixed dialog texts: each label is the matching ComposableSingletons lambda.
@Composable private fun RowScope.laterLabel() = ComposableSingletons.`lambda-1`(this)
/**
 * Labels with a RowScope receiver are the ones placed inside button content lambdas and pass that
 * receiver through. Titles and texts take no receiver.
 */
@Composable private fun RowScope.updateLabel() = ComposableSingletons.`lambda-2`(this)
@Composable private fun storeReadyTitle() = ComposableSingletons.`lambda-3`()
@Composable private fun storeReadyText() = ComposableSingletons.`lambda-4`()
@Composable private fun RowScope.storeLaterLabel() = ComposableSingletons.`lambda-5`(this)
@Composable private fun RowScope.restartLabel() = ComposableSingletons.`lambda-6`(this)
@Composable private fun permissionTitle() = ComposableSingletons.`lambda-7`()
@Composable private fun permissionText() = ComposableSingletons.`lambda-8`()
@Composable private fun RowScope.cancelPermissionLabel() = ComposableSingletons.`lambda-9`(this)
@Composable private fun RowScope.openSettingsLabel() = ComposableSingletons.`lambda-10`(this)
@Composable private fun downloadTitle() = ComposableSingletons.`lambda-11`()
@Composable private fun RowScope.cancelLabel() = ComposableSingletons.`lambda-12`(this)

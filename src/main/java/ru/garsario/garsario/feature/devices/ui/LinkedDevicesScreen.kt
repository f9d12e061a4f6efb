/*
 * Shows the user's login sessions from LinkedDevicesViewModel, with a button that hands off to a
 * device-linking flow and a logout on each row that must be confirmed in a dialog. The screen
 * collects two lifecycle-aware flows from the view model: the load state, and the set of session
 * ids whose revocation is in progress. It reloads on every resume. One-off view-model messages,
 * and a linkedMessage passed in by the caller, appear in a snackbar. The pending confirmation is
 * stored as a session id in saveable state and is resolved against the loaded list on each
 * composition.
 */
package ru.garsario.garsario.feature.devices.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.devices.data.SessionInfo
import ru.garsario.garsario.feature.devices.ui.LinkedDevicesViewModel.State
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.SettingsCard
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.feature.settings.ui.settingsCardColor
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Экран связанных устройств: кнопка привязки нового устройства и список сессий
 * с возможностью выйти на каждой из них.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkedDevicesScreen(
    onBack: () -> Unit,
    onLinkDevice: () -> Unit,
    linkedMessage: String? = null,
    onLinkedShown: () -> Unit = {},
    vm: LinkedDevicesViewModel = hiltViewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val revoking by vm.revoking.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Holds the id of the session awaiting confirmation rather than the session object, so
    // rememberSaveable can keep it across recreation. Null means no dialog.
    var confirm by rememberSaveable { mutableStateOf<String?>(null) }

    // Runs on every ON_RESUME, including the first display and the return from the linking flow,
    // so a newly linked device shows up without a manual retry.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    // Keyed on vm, so one collector runs per view model while the screen is composed. showSnackbar
    // suspends until the snackbar is dismissed or times out, so queued messages appear one after
    // another.
    LaunchedEffect(vm) {
        vm.messages.collect { message -> snackbar.showSnackbar(message) }
    }
    // Sends the caller's message through vm.showMessage so it joins the same snackbar queue as the
    // view model's own messages. onLinkedShown then lets the caller reset the value. The effect
    // reruns only when linkedMessage changes, so a null value does nothing.
    LaunchedEffect(linkedMessage) {
        if (linkedMessage != null) {
            vm.showMessage(linkedMessage)
            onLinkedShown()
        }
    }

    val tone = settingsCardColor()
    val mutedColor = mutedTextOn(tone)
    // Is null when state is not Loaded or no loaded device has the confirm id, for example after a
    // refresh drops that session. In that case the dialog is hidden, but confirm keeps its id.
    val target = (state as? State.Loaded)?.devices?.firstOrNull { it.id == confirm }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Связанные устройства") },
                navigationIcon = { BackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = XionIcons.computerOutlined,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Используйте HEON на компьютере: Windows или Mac",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onLinkDevice,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) { Text("Привязать устройство") }

            Spacer(Modifier.height(24.dp))
            Text(
                "Устройства с вашим входом",
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                style = MaterialTheme.typography.titleSmall,
            )

            // Failed shows the view model's message with a retry that calls the same refresh as
            // resume. Loaded with an empty list shows guidance text instead of rows.
            when (val current = state) {
                is State.Loading -> Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                    CircularProgressIndicator()
                }
                is State.Failed -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(current.message, color = mutedColor)
                    TextButton(onClick = { vm.refresh() }) { Text("Повторить") }
                }
                is State.Loaded -> {
                    if (current.devices.isEmpty()) {
                        Text(
                            "Пока ни одного. Откройте HEON на компьютере и нажмите «Привязать устройство», чтобы считать QR-код с его экрана.",
                            modifier = Modifier.fillMaxWidth(),
                            color = mutedColor,
                        )
                    } else {
                        // Each row is busy while its id is in the revoking set. Pressing logout
                        // only records the id in confirm; the actual revocation starts from the
                        // dialog.
                        current.devices.forEach { device ->
                            DesktopRow(
                                session = device,
                                busy = device.id in revoking,
                                muted = mutedColor,
                                onLogout = { confirm = device.id },
                            )
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold. It appears whenever target resolves, whether from a tap or from
    // confirm restored after recreation.
    if (target != null) {
        // Both buttons and dismissal clear confirm. The confirm button clears it before calling
        // vm.revoke(target), so the dialog closes at once. The row then shows its spinner for as
        // long as the view model lists the id as revoking. The title and warning text depend on
        // isDesktop: desktop sessions need the QR code scanned again, phone sessions need a new
        // sign-in on that phone.
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(
                    onClick = { confirm = null; vm.revoke(target) },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Выйти") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Отмена") } },
            title = {
                Text(if (target.isDesktop) "Выйти на компьютере?" else "Выйти на телефоне?")
            },
            text = {
                Text(
                    "HEON на «${target.displayName}» перестанет работать от вашего имени. " +
                        if (target.isDesktop) "Чтобы войти снова, понадобится опять считать QR-код."
                        else "Чтобы войти снова, потребуется авторизация на этом телефоне.",
                )
            },
        )
    }
}

/**
 * Renders one session of either kind as a transparent ListItem inside a SettingsCard, choosing a
 * computer or phone icon from isDesktop. When createdAt is null, supportingContent is null and
 * ListItem omits the second line. Otherwise the date is formatted by RuFormats.sessionCreated.
 * While busy, the trailing logout button is replaced by a small spinner, so the logout button
 * cannot be tapped again while that session is listed as revoking.
 */
@Composable
private fun DesktopRow(
    session: SessionInfo,
    busy: Boolean,
    muted: Color,
    onLogout: () -> Unit,
) {
    SettingsCard {
        ListItem(
            headlineContent = {
                Text(session.displayName, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingContent = session.createdAt?.let { created ->
                { Text("Последняя активность: вход ${RuFormats.sessionCreated(created)}", color = muted) }
            },
            leadingContent = {
                Icon(
                    imageVector = if (session.isDesktop) XionIcons.computerOutlined else XionIcons.phoneOutlined,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = {
                if (busy) CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                ) else TextButton(
                    onClick = onLogout,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Выйти") }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

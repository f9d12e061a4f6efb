package ru.garsario.garsario.feature.contacts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

private val searchAcquaintancesTitle: @Composable () -> Unit = { Text("Поиск знакомых по контактам") }

/**
 * Promises that only phone numbers leave the device, so keep it matching what is uploaded. The
 * blank line sets off the note about the system permission prompt.
 */
private val contactsPermissionInfo: @Composable () -> Unit =
    { Text("HEON прочитает номера телефонов из вашей телефонной книги и отправит их на сервер HEON только для того, чтобы показать, кто из ваших знакомых уже пользуется HEON. Номера не сохраняются на сервере и не передаются третьим лицам. Имена и другие данные контактов не отправляются.\n\nДальше телефон спросит разрешение на доступ к контактам.") }

private val notNowButtonText: @Composable RowScope.() -> Unit = { Text("Не сейчас") }

private val continueButtonText: @Composable RowScope.() -> Unit = { Text("Продолжить") }

const val CONTACTS_DISCLOSURE_TITLE = "Поиск знакомых по контактам"
const val CONTACTS_DISCLOSURE =
    "HEON прочитает номера телефонов из вашей телефонной книги и отправит их на сервер HEON " +
        "только для того, чтобы показать, кто из ваших знакомых уже пользуется HEON. Номера не " +
        "сохраняются на сервере и не передаются третьим лицам. Имена и другие данные контактов " +
        "не отправляются.\n\nДальше телефон спросит разрешение на доступ к контактам."

fun Context.granted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Context.openAppSettings() {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null)
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failure to open the settings screen is swallowed, leaving the caller unaffected.
    runCatching {
        startActivity(intent)
    }
}

/**
 * Диалог → запрос разрешения → результат → повторная проверка на ON_RESUME.
 * Возвращает `onClick` для кнопки сканирования.
 */
@Composable
fun rememberContactsScan(
    vm: ContactsScanViewModel,
): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        vm::onPermissionResult
    )
    // Only when a permission answer is still pending, the current grant state is re-read on
    // resume, so returning from settings or a lost launcher callback still settles the scan.
    val decideOnResume = remember(vm, ctx) {
        {
            if (vm.state.value.awaitingPermission) {
                vm.onPermissionResult(
                    ctx.granted(Manifest.permission.READ_CONTACTS)
                )
            }
        }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME, onEvent = decideOnResume)
    var showDisclosure by remember { mutableStateOf(false) }
    if (showDisclosure) {
        val onContinue = remember(vm, launcher) {
            {
                showDisclosure = false
                // The system permission prompt is launched only when vm.begin returns true.
                if (vm.begin(askingPermission = true)) {
                    launcher.launch(Manifest.permission.READ_CONTACTS)
                }
            }
        }
        val onDecline = remember(vm) {
            {
                showDisclosure = false
                // Declining is reported as a denied permission result, only when vm.begin accepts
                // the start.
                if (vm.begin(askingPermission = false)) {
                    vm.onPermissionResult(granted = false)
                }
            }
        }
        ContactsDisclosureDialog(onContinue, onDecline)
    }
    // If the permission is already held, the disclosure is skipped and a granted result is
    // reported directly, only when vm.begin accepts the start.
    return remember(vm, ctx) {
        {
            if (ctx.granted(Manifest.permission.READ_CONTACTS)) {
                if (vm.begin(askingPermission = false)) {
                    vm.onPermissionResult(granted = true)
                }
            } else if (!vm.state.value.loading) {
                showDisclosure = true
            }
        }
    }
}

@Composable
fun ContactsDisclosureDialog(onContinue: () -> Unit, onDecline: () -> Unit) {
    AlertDialog(
        title = { Text(CONTACTS_DISCLOSURE_TITLE) },
        text = { Text(CONTACTS_DISCLOSURE) },
        confirmButton = {
            Button(onClick = onContinue) { Text("Продолжить") }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { Text("Отмена") }
        },
        onDismissRequest = onDecline,
        properties = DialogProperties(dismissOnClickOutside = false)
    )
}

/** Иконка-кнопка с подсказкой. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color? = null
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState()
    ) {
        IconButton(onClick = onClick, enabled = enabled) {
            // With a null tint the Icon keeps its own default tint.
            if (tint != null) {
                Icon(icon, contentDescription = label, tint = tint)
            } else {
                Icon(icon, contentDescription = label)
            }
        }
    }
}

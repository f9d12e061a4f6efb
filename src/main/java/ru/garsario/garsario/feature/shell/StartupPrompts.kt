/*
 * Runs a one-time chain of startup permission prompts: notification access, full-screen intent
 * access, battery-optimization exemption, then microphone. A single LaunchedEffect drives the
 * chain step by step. Each step suspends on a CompletableDeferred that a UI callback completes: a
 * system permission result, an activity returning, or a button in the shared dialog. Because every
 * step is awaited before the next starts, only one permission request, dialog or settings screen
 * is pending at a time. This lets each kind share one state slot. The caller persists prompt
 * timestamps through the suspend getter and setter pairs.
 */
package ru.garsario.garsario.feature.shell

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import ru.garsario.garsario.core.update.DistributionPolicy
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Dialog text used when policy.batteryDirectRequest is true, matching the system exemption request
 * that batteryExemptionIntent builds in that case.
 */
internal const val BATTERY_EXPLANATION =
    "Чтобы входящие звонки доходили, когда HEON свёрнут или экран погас, " +
        "разрешите приложению работать без ограничений батареи. " +
        "Сейчас телефон спросит об этом — выберите «Разрешить». " +
        "Это нужно только для звонков и уведомлений о сообщениях."

/**
 * Dialog text for the app-details route, used when policy.batteryDirectRequest is false.
 */
internal const val BATTERY_EXPLANATION_SETTINGS =
    "Чтобы входящие звонки доходили, когда HEON свёрнут или экран погас, " +
        "снимите для приложения ограничения батареи. " +
        "Сейчас откроются настройки HEON: выберите «Батарея» и отметьте «Без ограничений». " +
        "Это нужно только для звонков и уведомлений о сообщениях."

internal const val BATTERY_EXPLAIN_TITLE = "Звонки в фоне"

/**
 * Шаги при запуске, цепочкой:
 *  1) пояснить и запросить уведомления/full-screen intent (POST_NOTIFICATIONS на 33+);
 *  2) пояснить и запросить battery-exemption (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
 *     или настройки приложения);
 *  3) RECORD_AUDIO заранее.
 */
@Composable
fun StartupPrompts(
    notifPromptAt: suspend () -> Long,
    setNotifPromptAt: suspend (Long) -> Unit,
    batteryPromptAt: suspend () -> Long = { 0L },
    setBatteryPromptAt: suspend (Long) -> Unit = {},
    policy: DistributionPolicy = DistributionPolicy.current,
    onDone: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // A non-null value makes the dialog compose below and selects its title and text; close resets
    // it to null.
    var alertType by remember { mutableStateOf<PromptDialog?>(null) }
    // Deferred awaited by show and completed by close with the user's choice.
    var alertResult by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    // The launcher callback completes whichever deferred is stored here, so only one request may
    // be in flight at once.
    var permissionResult by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    var activityResult by remember { mutableStateOf<CompletableDeferred<Unit>?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> permissionResult?.complete(granted) }

    // The activity's result code is ignored; only its return matters, to resume startAndWait.
    val activityLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { activityResult?.complete(Unit) }

    // Stores the deferred before launching so the callback can find it. A launch failure yields
    // false. CancellationException is rethrown so that cancelling the effect is not swallowed by
    // the generic catch.
    suspend fun request(permission: String): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        permissionResult = deferred
        return try {
            permissionLauncher.launch(permission)
            deferred.await()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    // Suspends until the user confirms, cancels or dismisses the dialog; true only for the confirm
    // button.
    suspend fun show(type: PromptDialog): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        alertResult = deferred
        alertType = type
        return deferred.await()
    }

    // Hides the dialog first, then resumes the awaiting show call.
    fun close(accepted: Boolean) {
        alertType = null
        alertResult?.complete(accepted)
    }

    // Tries intents in order and waits only for the first that launches. For example, if the app
    // notification settings screen cannot be opened, the app-details screen is tried next. If
    // every launch throws, it returns at once.
    suspend fun startAndWait(intents: Array<Intent>) {
        for (intent in intents) {
            val deferred = CompletableDeferred<Unit>()
            activityResult = deferred
            try {
                activityLauncher.launch(intent)
            } catch (_: Exception) {
                // Try the next settings route.
                continue
            }
            deferred.await()
            return
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. onDone fires only after all three
    // steps finish, whatever the user chose.
    LaunchedEffect(Unit) {
        // 1) Обычные уведомления + разрешение показывать full-screen intent.
        val notificationsDisabled = !notificationsEnabled(ctx)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
        val shouldRequestNotificationPermission = notificationsDisabled &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
        // Short-circuits so no request is made unless needed; the value is whether the permission
        // was granted.
        val notificationPermissionRequested = shouldRequestNotificationPermission &&
            request(Manifest.permission.POST_NOTIFICATIONS)

        // Status is read again so that a grant from the request above skips the dialog.
        if (notificationsDisabled && !notificationPermissionRequested && !notificationsEnabled(ctx)) {
            val now = System.currentTimeMillis()
            // With NOTIF_PROMPT_GAP_MS = 259,200,000 ms, a prompt stored at time T can reappear
            // only once now ≥ T + 259,200,000. The time is saved before the dialog shows, so
            // pressing "later" also starts the gap.
            if (now - notifPromptAt() >= NOTIF_PROMPT_GAP_MS) {
                setNotifPromptAt(now)
                if (show(PromptDialog.Notifications)) {
                    startAndWait(notificationSettingsIntents(ctx))
                }
            }
        }

        // Not throttled: while full-screen intents stay disallowed, this dialog shows each time
        // the effect runs.
        if (!canUseFullScreenIntent(ctx)) {
            if (show(PromptDialog.FullScreen)) {
                // Null below API 34. canUseFullScreenIntent already returns true there, so this
                // branch is not reached.
                fullScreenIntentSettingsIntent(ctx)?.let {
                    startAndWait(arrayOf(it))
                }
            }
        }

        // 2) Battery exemption, не чаще, чем разрешает policy.
        run threshold@{
            // Null when the app is already exempt or the check fails, which skips the whole
            // battery step.
            val direct = batteryExemptionIntent(ctx, policy.batteryDirectRequest)
                ?: return@threshold
            val now = System.currentTimeMillis()
            // With the default batteryPromptAt, the stored time is 0L, as if no prompt had ever
            // been shown.
            if (!policy.batteryPromptDue(batteryPromptAt(), now)) return@threshold
            // При нулевом gap время показа не сохраняется.
            if (policy.batteryPromptGapMs > 0L) setBatteryPromptAt(now)

            // Без batteryExplain системный экран открывается сразу, без пояснения.
            val shouldStart = if (policy.batteryExplain) {
                show(PromptDialog.Battery)
            } else true
            if (shouldStart) startAndWait(arrayOf(direct))
        }

        // 3) микрофон заранее
        if (!granted(ctx, Manifest.permission.RECORD_AUDIO)) {
            request(Manifest.permission.RECORD_AUDIO)
        }

        onDone()
    }

    if (alertType != null) {
        AlertDialog(
            onDismissRequest = { close(false) },
            confirmButton = {
                Button(onClick = { close(true) }) {
                    Text("Открыть настройки")
                }
            },
            dismissButton = {
                TextButton(onClick = { close(false) }) {
                    Text("Позже")
                }
            },
            title = {
                Text(
                    when (alertType) {
                        // The else branch covers PromptDialog.Notifications.
                        PromptDialog.Battery -> BATTERY_EXPLAIN_TITLE
                        PromptDialog.FullScreen -> "Экран входящего звонка"
                        else -> "Уведомления"
                    },
                )
            },
            text = when (alertType) {
                PromptDialog.Battery -> {
                    {
                        // Keyed on the same flag that chose the intent, so the text describes the
                        // screen about to open.
                        Text(
                            if (policy.batteryDirectRequest) BATTERY_EXPLANATION
                            else BATTERY_EXPLANATION_SETTINGS,
                        )
                    }
                }
                PromptDialog.FullScreen -> {
                    {
                        Text(
                            "Чтобы Android разрешил показывать экран входящего звонка HEON " +
                                "поверх блокировки, включите «Показывать на экране блокировки». " +
                                "Это нужно только для звонков.",
                        )
                    }
                }
                else -> {
                    {
                        Text(
                            "Чтобы HEON сразу сообщал о звонках и сообщениях, включите всё, что " +
                                "выключено: уведомления, бейджи, звук или «показывать поверх других окон». " +
                                "Это нужно только для важных событий.",
                        )
                    }
                }
            },
        )
    }
}

private fun granted(ctx: Context, p: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

/**
 * An exception counts as enabled, so an unreadable status never leads to a prompt.
 */
private fun notificationsEnabled(ctx: Context): Boolean =
    try {
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    } catch (_: Exception) {
        true // do not show a prompt when the status cannot be read
    }

/** Full-screen intent permission exists only on Android 14+. */
fun canUseFullScreenIntent(context: Context): Boolean =
    Build.VERSION.SDK_INT < 34 || try {
        context.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()
    } catch (_: Exception) {
        true
    }

fun fullScreenIntentSettingsIntent(context: Context): Intent? =
    if (Build.VERSION.SDK_INT >= 34) {
        // The package: URI points the settings screen at this app.
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
    } else {
        null
    }

/**
 * The app notification settings page comes first and app details second, as the order startAndWait
 * tries them.
 */
fun notificationSettingsIntents(context: Context): Array<Intent> = arrayOf(
    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
)

/**
 * Нужен ли и как запросить battery-exemption.
 * @param direct true → прямой ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
 *  false → app-details.
 * null = exemption уже выдан (или определить нельзя).
 */
private fun batteryExemptionIntent(ctx: Context, direct: Boolean): Intent? =
    try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
            null
        } else if (direct) {
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
        }
    } catch (_: Exception) { null }

/** Напоминание об уведомлениях не чаще раза в 3 суток. */
private const val NOTIF_PROMPT_GAP_MS = 3L * 24 * 60 * 60 * 1000

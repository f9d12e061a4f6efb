package ru.garsario.garsario.feature.statuses.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** Сколько экранов сейчас держат светлые иконки баров: прежний вид возвращает только последний уходящий. */
private var statusBarHolders = 0
/**
 * Counted separately because only screens passing navigationBars change the navigation bar.
 */
private var navBarHolders = 0

/**
 * Светлые иконки статус-бара (и навигационного, если [navigationBars]) на время экрана;
 * при уходе вид баров возвращается по яркости фона темы.
 */
@Composable
internal fun DarkChromeEffect(navigationBars: Boolean = false) {
    // Without an activity there is no window to style, so the effect does nothing and touches no
    // counter.
    val activity = LocalActivity.current ?: return
    val view = LocalView.current
    // Read at composition, so the restored look follows the theme this screen last composed with.
    val lightTheme = MaterialTheme.colorScheme.background.luminance() > 0.5f
    DisposableEffect(activity, view, navigationBars) {
        val ctrl = WindowCompat.getInsetsController(activity.window, view)
        statusBarHolders++
        ctrl.isAppearanceLightStatusBars = false
        if (navigationBars) {
            navBarHolders++
            ctrl.isAppearanceLightNavigationBars = false
        }
        onDispose {
            // The floor at zero keeps an extra dispose from driving the count negative.
            statusBarHolders = (statusBarHolders - 1).coerceAtLeast(0)
            // Only the last screen to leave restores the theme look; earlier leavers keep the
            // icons light.
            if (statusBarHolders == 0) ctrl.isAppearanceLightStatusBars = lightTheme
            if (navigationBars) {
                navBarHolders = (navBarHolders - 1).coerceAtLeast(0)
                if (navBarHolders == 0) ctrl.isAppearanceLightNavigationBars = lightTheme
            }
        }
    }
}

/** «до N секунд» с согласованием слова по числу; общий текст для листа записи и шапки камеры. */
internal fun upToSeconds(n: Int): String =
    "до $n ${if (n % 10 == 1 && n % 100 != 11) "секунды" else "секунд"}"

/**
 * With 15, this gives "До 15 секунд, 720p"; 21 would give "секунды" and 11 "секунд".
 */
internal fun recordSheetHint(maxSec: Int): String =
    upToSeconds(maxSec).replaceFirstChar { it.uppercase() } + ", 720p"

internal fun cameraIdleLabel(maxSec: Int): String = "720p · ${upToSeconds(maxSec)}"

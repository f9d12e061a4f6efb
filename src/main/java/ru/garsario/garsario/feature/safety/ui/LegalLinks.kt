package ru.garsario.garsario.feature.safety.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext

/**
 * Open a legal page in an in-app Custom Tab. If there's no Custom Tabs provider,
 * fall back to any browser; as a last resort, show a toast.
 *
 * `toolbarColor` is an ARGB color for the tab's toolbar.
 */
fun openInAppBrowser(context: Context, url: String, toolbarColor: Int? = null) {
    val uri = Uri.parse(url)
    try {
        val intent = CustomTabsIntent.Builder()
            .apply {
                setShowTitle(true)
                if (toolbarColor != null) {
                    setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build(),
                    )
                }
            }
            .build()
        // Throws ActivityNotFoundException when no app can handle the URL, which moves on to the
        // plain ACTION_VIEW intent below.
        intent.launchUrl(context, uri)
    } catch (_: ActivityNotFoundException) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, which would
            // otherwise throw.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Last resort: the failure is shown to the user rather than thrown.
            Toast.makeText(context, "На телефоне нет браузера, чтобы открыть страницу", Toast.LENGTH_LONG).show()
        }
    }
}

/** Composable helper: returns a `(url) -> Unit` that opens a page in-app with the theme's surface color. */
@Composable
fun rememberOpenLegal(): (String) -> Unit {
    val context = LocalContext.current
    val toolbarColor = MaterialTheme.colorScheme.surface.toArgb()
    // Keyed on context and color, so a theme change gives a new lambda with the updated toolbar
    // color.
    return remember(context, toolbarColor) {
        { url: String -> openInAppBrowser(context, url, toolbarColor) }
    }
}

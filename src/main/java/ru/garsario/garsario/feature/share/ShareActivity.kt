/*
 * Takes content shared from other apps, parses it from the launching intent and hands it to a
 * ShareViewModel that drives the send. The view model's auth status selects one of three screens:
 * a spinner, the login flow or the share screen. Because the view model is started before login,
 * sending can resume once a session appears. A single collector on the view model's outcome stream
 * closes the activity after a send or after forwarding into the main app. Palette and text scale
 * come from a RootViewModel and wrap all content.
 */
package ru.garsario.garsario.feature.share

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import ru.garsario.garsario.MainActivity
import ru.garsario.garsario.app.RootViewModel
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.ui.AuthFlow
import ru.garsario.garsario.ui.motion.Surface

@AndroidEntryPoint
class ShareActivity : Hilt_ShareActivity() {

    private val vm: ShareViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate with default styles so the bars are transparent from the
        // first frame; the composition re-applies it later with palette-matched styles.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // A null payload ends the activity with a toast before the view model is started or any
        // content is set.
        val payload = ShareIntentParser.parse(intent)
        if (payload == null) {
            toast("Нечего отправить")
            finish()
            return
        }
        // Runs on every onCreate, including recreation after a configuration change, when the
        // activity-scoped view model is the same instance.
        vm.start(payload)

        // Not signed in: tell the user that sending resumes after login.
        if (savedInstanceState == null && vm.authStatus.value == AuthStatus.Unauthenticated) {
            // The savedInstanceState check shows this hint only on first creation, not again after
            // rotation.
            toast("Войдите в HEON — и отправка продолжится", Toast.LENGTH_LONG)
        }

        setContent {
            val root = hiltViewModel<RootViewModel>()
            val palette by root.palette.collectAsStateWithLifecycle()
            val textScale by root.textScale.collectAsStateWithLifecycle()
            val authStatus by vm.authStatus.collectAsStateWithLifecycle()

            // Keyed on isDark, so bar icon styles change only when the palette switches between
            // dark and light.
            LaunchedEffect(palette.isDark) {
                enableEdgeToEdge(
                    statusBarStyle = if (palette.isDark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (palette.isDark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
            }

            // One-shot outcomes from the VM.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so this collector starts once and runs while the content stays
                // composed.
                vm.outcome.collect { outcome ->
                    when (outcome) {
                        ShareOutcome.Sent -> {
                            toast("Отправлено")
                            finish()
                        }
                        is ShareOutcome.OpenChat -> {
                            // Hand off to the main app.
                            startActivity(
                                Intent(this@ShareActivity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            // MainActivity gets no extras from the OpenChat value; finishing
                            // removes the share screen from the back stack.
                            finish()
                        }
                    }
                }
            }

            XionTheme(palette) {
                val base = LocalDensity.current
                // Keeps the base pixel density but swaps in the app's textScale as font scale, so
                // text follows the in-app setting rather than the system one.
                CompositionLocalProvider(
                    LocalDensity provides Density(base.density, fontScale = textScale.toFloat()),
                ) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // A successful login in AuthFlow changes authStatus and swaps in
                        // ShareScreen without restarting the activity.
                        when (authStatus) {
                            // Auth state not resolved yet.
                            AuthStatus.Unknown -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                                CircularProgressIndicator()
                            }
                            // No session: run the auth flow; once signed in, the share screen is shown.
                            AuthStatus.Unauthenticated -> AuthFlow()
                            // Signed in: show the share screen.
                            AuthStatus.Authenticated -> ShareScreen(vm = vm, onClose = ::finish)
                        }
                    }
                }
            }
        }
    }

    /**
     * Short by default; the login hint passes LENGTH_LONG.
     */
    private fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) =
        Toast.makeText(this, text, duration).show()
}

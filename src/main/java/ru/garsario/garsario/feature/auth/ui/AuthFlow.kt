/*
 * Shows an unauthenticated user either the login or the registration screen, with the current page
 * kept in saveable state so it survives recreation. Each page collects its own state flow from the
 * shared AuthViewModel and reports a shown failure back to it. The login page also watches an
 * account-ending model and overlays a banner when that model reports a deleted account.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.api.SessionEnd
import ru.garsario.garsario.feature.safety.ui.AccountDeletedBanner
import ru.garsario.garsario.feature.safety.ui.AccountEndViewModel

/** Entry container for unauthenticated users. */
@Composable
fun AuthFlow(model: AuthViewModel = hiltViewModel()) {
    // Starts on Login. Because the page is saveable, an open registration page is restored after
    // recreation.
    var page by rememberSaveable { mutableStateOf(AuthPage.Login) }
    // This is collected above the branch, but only the login screen receives it. Registration is
    // given null.
    val heritageUrl by model.heritageUrl.collectAsStateWithLifecycle()
    when (page) {
        AuthPage.Login -> {
            val state by model.login.collectAsStateWithLifecycle()
            // This is requested only inside the login branch, so the end notice is observed only
            // while login is shown.
            val accountEndModel: AccountEndViewModel = hiltViewModel()
            val endState by accountEndModel.end.collectAsStateWithLifecycle()
            // The Box lets the banner, which is drawn after the screen, sit on top of it.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                LoginScreen(
                    state = state, onLogin = model::login,
                    onOpenRegister = { page = AuthPage.Register }, heritageUrl = heritageUrl,
                    onFailureShown = model::loginFailureShown,
                )
                // Only a Deleted notice shows the banner. Other SessionEnd values add nothing
                // here.
                if (endState.notice == SessionEnd.Deleted) {
                    AccountDeletedBanner(
                        onDismiss = accountEndModel::dismiss,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
            }
        }
        AuthPage.Register -> {
            val state by model.register.collectAsStateWithLifecycle()
            // On Register, system back returns to Login. The Login page installs no handler, so
            // back there falls through to the default behaviour.
            BackHandler { page = AuthPage.Login }
            RegisterScreen(
                state = state, onSubmit = model::register,
                onBack = { page = AuthPage.Login }, heritageUrl = null,
                onFailureShown = model::registerFailureShown,
            )
        }
    }
}

/*
 * Builds the app's root UI from the state that RootViewModel exposes as flows. Each flow is
 * collected into Compose state, and the tree is recomposed when any value changes. Around all
 * content, it applies the palette theme, the user's font scale, a debounced network status and a
 * link handler that checks the view model first. The content sits inside a call banner shell, and
 * the auth status decides whether it shows a spinner, sign-in or ban screen, or the app's
 * navigation. Call notices, the terms gate, the offline banner and the mic indicator are added
 * after that content, so they are drawn over it.
 */
package ru.garsario.garsario.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.Density
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.garsario.garsario.app.nav.AppNavHost
import ru.garsario.garsario.core.api.SessionEnd
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.core.storage.CallReturnStyle
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.core.update.UpdatePromptHost
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.ui.AuthFlow
import ru.garsario.garsario.feature.calls.screen.CallBannerShell
import ru.garsario.garsario.feature.calls.screen.CallNoticesHost
import ru.garsario.garsario.feature.safety.ui.AccountBlockedScreen
import ru.garsario.garsario.feature.safety.ui.AccountEndViewModel
import ru.garsario.garsario.feature.safety.ui.TermsGateHost
import ru.garsario.garsario.ui.avatar.UserAvatarBadgeHost
import ru.garsario.garsario.ui.keyboard.hideKeyboardOnEmptyTap
import ru.garsario.garsario.ui.mic.MicFireflyOverlay
import ru.garsario.garsario.ui.net.LocalNetStatus
import ru.garsario.garsario.ui.net.OfflineBanner
import ru.garsario.garsario.ui.net.rememberDebouncedNetStatus

/**
 * By default the view model comes from Hilt and is scoped to the nearest ViewModelStoreOwner, so
 * recompositions reuse the same instance.
 */
@Composable
fun XionRoot(
    model: RootViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating in the background and resume from the flow's current value.
    val palette by model.palette.collectAsStateWithLifecycle()
    val textScale by model.textScale.collectAsStateWithLifecycle()
    val authStatus by model.authStatus.collectAsStateWithLifecycle()
    val isOnline by model.netStatus.collectAsStateWithLifecycle()
    val micState by model.micState.collectAsStateWithLifecycle()
    val currentCall by model.callSummary.collectAsStateWithLifecycle()
    val callState by model.callState.collectAsStateWithLifecycle()
    val callMe by model.userId.collectAsStateWithLifecycle()
    val callStyle by model.callReturnStyle.collectAsStateWithLifecycle()

    // Links the view model accepts as channel links are handled in-app;
    // any other link is forwarded to the platform handler.
    val platformUriHandler = LocalUriHandler.current
    // The platform handler is read here, outside the provider below that replaces LocalUriHandler,
    // so forwarding reaches the system handler rather than this wrapper. The remember keys rebuild
    // the wrapper if the model or the platform handler changes.
    val channelUriHandler = remember(model, platformUriHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // A true result from openChannelLink means the link was handled in the app; false
                // sends the same string on unchanged.
                if (!model.openChannelLink(uri)) platformUriHandler.openUri(uri)
            }
        }
    }

    XionTheme(palette = palette) {
      UserAvatarBadgeHost {
        // The device density is read before the override, so the new Density keeps its pixel
        // density and changes only the font scale.
        val baseDensity = LocalDensity.current
        // The debounced status is what LocalNetStatus gives to screens, but the offline banner
        // below is passed the raw isOnline value.
        val stableNet = rememberDebouncedNetStatus(isOnline)
        // The user's text scale is applied as the font scale of the whole UI.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = baseDensity.density,
                fontScale = textScale.toFloat(),
            ),
            LocalNetStatus provides stableNet,
            LocalUriHandler provides channelUriHandler,
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // Outside an authenticated session the call banner gets an
                // empty engine state.
                val callEngineState = if (authStatus == AuthStatus.Authenticated) callState else CallEngineState()
                // Hides the keyboard on a tap on empty space.
                val contentModifier = Modifier.fillMaxSize().hideKeyboardOnEmptyTap()
                // The stored return-to-call style decides whether the banner floats.
                val bannerFloating = callStyle == CallReturnStyle.Floating
                // The shell is given contentModifier and hosts all of the content below; its mute,
                // open, hang-up, hold and audio actions go straight to the view model.
                CallBannerShell(
                    state = callEngineState,
                    onMute = model::muteCall,
                    onOpen = model::openCall,
                    onHangUp = model::hangUpCall,
                    modifier = contentModifier,
                    floating = bannerFloating,
                    onHold = model::holdCall,
                    onAudio = model::audioCall,
                ) {
                    when (authStatus) {
                    // Unknown shows a centred spinner until the view model reports a settled auth
                    // status.
                    AuthStatus.Unknown -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                    AuthStatus.Unauthenticated -> {
                        // This view model is requested only on the unauthenticated branch, so its
                        // end notice and links are collected only while that branch is shown.
                        val endVm: AccountEndViewModel = hiltViewModel()
                        val end by endVm.end.collectAsStateWithLifecycle()
                        val links by endVm.urls.collectAsStateWithLifecycle()
                        // A ban gets its own screen; otherwise the regular sign-in flow.
                        if (end.notice == SessionEnd.Banned) {
                            AccountBlockedScreen(
                                message = end.message,
                                links = links,
                                onDismiss = endVm::dismiss,
                            )
                        } else {
                            AuthFlow()
                        }
                    }
                    // After sign-in, the update prompt is composed next to the navigation host.
                    AuthStatus.Authenticated -> {
                        AppNavHost()
                        UpdatePromptHost()
                    }
                  }
                  // The children below share one Box scope, as Modifier.align shows, so later
                  // children are drawn above earlier ones. The offline banner shows when signed
                  // in, or when the raw status is NoInternet. Before sign-in with any other
                  // status, hidden is !(false || false), so true. The mic overlay is hidden while
                  // the call screen is open, using the raw callState even when signed out.
                  if (authStatus == AuthStatus.Authenticated) {
                    // Call notices are drawn over the whole screen.
                    CallNoticesHost(modifier = Modifier.fillMaxSize())
                    // The terms gate is shown only once the user id is known.
                    val userId = callMe
                    if (userId != null) {
                        // The terms gate is told whether a call is active, taken from the current
                        // call summary.
                        TermsGateHost(userId = userId, callActive = currentCall.active)
                    }
                  }
                    // Offline banner at the top of the content.
                    OfflineBanner(
                        status = isOnline,
                        hidden = !(authStatus == AuthStatus.Authenticated || isOnline == NetStatus.NoInternet),
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                    // Microphone indicator in the top-end corner.
                    MicFireflyOverlay(
                        state = micState,
                        onOpenSettings = model::openMicPrivacy,
                        hidden = callState.screenOpen,
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
            }
        }
      }
    }
}

/*
 * AppNavHost builds the app's root navigation. It creates one NavController, exposes it through
 * LocalNavController, and registers the Home screen and every feature graph in a single NavHost.
 * The view model supplies three streams: call state, which holds back the startup prompts;
 * cross-feature navigation requests, which are replayed onto the controller; and voice playback
 * state, which drives a mini-bar above the host. Prompts wait for the first RESUMED state and are
 * not started while a call is active. Screen transitions become None when UI motion is off.
 */
package ru.garsario.garsario.app.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import kotlinx.coroutines.flow.first
import ru.garsario.garsario.feature.announcements.ui.announcementsGraph
import ru.garsario.garsario.feature.calls.log.callsLogGraph
import ru.garsario.garsario.feature.calls.screen.callScreenGraph
import ru.garsario.garsario.feature.chats.ui.chat.chatGraph
import ru.garsario.garsario.feature.chats.ui.list.chatsListGraph
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlaybackBar
import ru.garsario.garsario.feature.chats.ui.media.voice.showVoiceBar
import ru.garsario.garsario.feature.contacts.ui.contactsGraph
import ru.garsario.garsario.feature.events.ui.eventsGraph
import ru.garsario.garsario.feature.families.ui.familiesGraph
import ru.garsario.garsario.feature.feed.ui.feedGraph
import ru.garsario.garsario.feature.safety.ui.safetyGraph
import ru.garsario.garsario.feature.settings.ui.settingsGraph
import ru.garsario.garsario.feature.shell.HomeShell
import ru.garsario.garsario.feature.shell.StartupPrompts
import ru.garsario.garsario.feature.statuses.ui.statusesGraph
import ru.garsario.garsario.feature.tree.formal.formalTreeGraph
import ru.garsario.garsario.feature.tree.ui.treeGraph
import ru.garsario.garsario.feature.voting.ui.votingGraph
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

/** The app's NavController, provided by [AppNavHost]. The start destination is the Home shell. */
val LocalNavController = staticCompositionLocalOf<NavHostController> { error("NavController не предоставлен") }

@Composable
fun AppNavHost(model: NavHostViewModel = hiltViewModel()) {
    // The remembered controller stays the same across recompositions, so the request collector
    // keyed on it is not restarted.
    val nav = rememberNavController()
    // Read once per composition and captured by the transition lambdas below.
    val motionEnabled = LocalUiMotionEnabled.current

    // Startup runtime prompts (notification / battery). Deferred to the first RESUMED, and skipped entirely
    // during an active call.
    val call by model.call.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var promptReady by remember { mutableStateOf(false) }
    // The effect is keyed on call.active. If a call starts while the effect waits for RESUMED, the
    // key change cancels it and promptReady stays false. A later run with no call tries again.
    LaunchedEffect(call.active) {
        // Once promptReady is true, later call-state changes return early and never reset it.
        if (call.active || promptReady) return@LaunchedEffect
        // This suspends until the lifecycle reaches at least RESUMED, and returns at once if it is
        // already there.
        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
        promptReady = true
    }
    // This flag is saveable, so prompts finished through onDone stay hidden after recreation.
    // promptReady uses plain remember and is recomputed.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    if (!dismissed && promptReady) {
        // The view model's prompt-time getters and setters are passed as function references, so
        // the prompt state lives in the view model.
        StartupPrompts(
            notifPromptAt = model::notifPromptAt,
            setNotifPromptAt = model::setNotifPromptAt,
            batteryPromptAt = model::batteryPromptAt,
            setBatteryPromptAt = model::setBatteryPromptAt,
            onDone = { dismissed = true },
        )
    }

    // Cross-feature navigation requests, honored here where the NavController lives.
    LaunchedEffect(nav) { model.requests.requests.collect { nav.navigate(it) { launchSingleTop = true } } }

    // Screens inside this block can get the controller from LocalNavController, because it is
    // provided above the NavHost.
    CompositionLocalProvider(LocalNavController provides nav) {
        val voice by model.voice.state.collectAsStateWithLifecycle()
        // Id of the chat currently on screen, if any; the mini-bar's visibility depends on it.
        val openChatId = nav.currentBackStackEntryAsState().value?.takeIf { it.destination.hasRoute<ChatRoute>() }?.toRoute<ChatRoute>()?.chatId
        val showBar = showVoiceBar(voice, currentChatId = openChatId)
        // Status-bar padding is added only while the bar is shown. Otherwise the column adds no
        // inset padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (showBar) Modifier.windowInsetsPadding(WindowInsets.statusBars) else Modifier),
        ) {
            // onOpen does nothing when the playing voice has no chatId. launchSingleTop stops a
            // second copy of the chat being stacked on top.
            if (showBar) VoicePlaybackBar(voice, onToggle = model.voice::toggleCurrent, onClose = model.voice::stop, onOpen = { voice.chatId?.let { nav.navigate(ChatRoute(it)) { launchSingleTop = true } } })
            // weight(1f) lets the host fill the height left below the bar. Enter and pop-enter
            // fade over 240 ms and slide from 1/14 of the width, so a 1400 px container starts 100
            // px from the edge. Exits only fade, over 160 ms.
            NavHost(
                navController = nav,
                startDestination = HomeRoute,
                modifier = Modifier.weight(1f),
                // Fade plus a short slide from the edge; no transitions when UI motion is off.
                enterTransition = {
                    if (!motionEnabled) EnterTransition.None else fadeIn(tween(240)) +
                        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(240)) { it / 14 }
                },
                exitTransition = { if (!motionEnabled) ExitTransition.None else fadeOut(tween(160)) },
                popEnterTransition = {
                    if (!motionEnabled) EnterTransition.None else fadeIn(tween(240)) +
                        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(240)) { it / 14 }
                },
                popExitTransition = { if (!motionEnabled) ExitTransition.None else fadeOut(tween(160)) },
            ) {
                // HomeRoute is the start destination, so HomeShell is the bottom of the back
                // stack.
                composable<HomeRoute> { HomeShell(nav) }

                // Each feature adds its own destinations to this builder and gets the same
                // controller.
                chatsListGraph(nav)
                chatGraph(nav)
                callScreenGraph(nav)
                callsLogGraph(nav)
                statusesGraph(nav)
                feedGraph(nav)
                contactsGraph(nav)
                eventsGraph(nav)
                announcementsGraph(nav)
                votingGraph(nav)
                familiesGraph(nav)
                treeGraph(nav)
                formalTreeGraph(nav)
                settingsGraph(nav)
                safetyGraph(nav)
            }
        }
    }
}

package ru.garsario.garsario.app

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.mic.MicWatch
import ru.garsario.garsario.core.net.ConnectivityStatus
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.core.update.InstallationReporter077
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.calls.incoming.IncomingCalls
import ru.garsario.garsario.feature.chats.data.ChatInboxSync120
import ru.garsario.garsario.feature.contacts.data.ContactAliases080
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.realtime.RealtimeCoordinator
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.share.ShareShortcuts
import ru.garsario.garsario.feature.shell.ShellBadges

/**
 * Starts every app-scoped background loop, at most once per process.
 *
 * Settings, the chat inbox, realtime, badges, incoming calls and share shortcuts start
 * right away; the saved theme and the pre-auth steps run before auth is bootstrapped,
 * and the confirmation and contact observers start only after that.
 */
@Singleton
class AppStartup @Inject constructor(
    private val beforeAuth: Set<@JvmSuppressWildcards BeforeAuthStep>,
    private val themes: ThemeController,
    private val settings: AppSettingsRepository,
    private val auth: AuthRepository,
    private val realtime: RealtimeCoordinator,
    private val connectivity: ConnectivityStatus,
    private val micWatch: MicWatch,
    private val badges: ShellBadges,
    private val incomingCalls: IncomingCalls,
    private val calls: CallApi,
    private val shareShortcuts: ShareShortcuts,
    private val contactNames: ContactNames,
    private val contactAliases: ContactAliases080,
    private val installation: InstallationReporter077,
    private val chatInbox: ChatInboxSync120,
    private val scope: CoroutineScope,
) {
    /**
     * Set before any work starts, so a second call to start() returns at once and never adds a
     * second lifecycle observer or duplicate collectors.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        settings.load()

        chatInbox.start()

        realtime.start()

        // The connectivity watcher follows the signed-in user's id; null while not authenticated.
        scope.launch {
            // A user who is present but not Authenticated maps to null. distinctUntilChanged calls
            // setSessionOwner only when the id actually changes.
            auth.state
                .map { if (it.status == AuthStatus.Authenticated) it.user?.id else null }
                .distinctUntilChanged()
                .collect { owner -> connectivity.setSessionOwner(owner) }
        }

        badges.start()

        incomingCalls.start()

        shareShortcuts.start()

        // A cancelled invite that was never answered is expired on this device.
        scope.launch {
            incomingCalls.cancelledCalls.collect { cancelled ->
                calls.cancelWaitingIncoming(cancelled.roomId, cancelled.callId)
            }
        }

        // Foreground/background transitions of the whole process.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The emission is taken synchronously in the callback, so the launched refresh
                // uses the value from this transition.
                val emission = installation.onForeground()
                scope.launch { installation.refresh(emission) }

                connectivity.start()

                micWatch.start()

                // Re-read contact names and aliases each time a signed-in app comes forward.
                if (auth.state.value.user != null) {
                    scope.launch {
                        contactNames.refresh()
                        // The id is read again inside the coroutine, so it can be null if the user
                        // signed out after the check above.
                        contactAliases.refresh(auth.state.value.user?.id)
                    }
                }
            }

            // Mirrors onStart, so connectivity and the mic watch run only while the process is in
            // the foreground.
            override fun onStop(owner: LifecycleOwner) {
                installation.onBackground()
                connectivity.stop()
                micWatch.stop()
            }
        })

        scope.launch {
            themes.restoreSaved()
            // A failing pre-auth step never blocks auth.
            beforeAuth.forEach { step ->
                runCatching { step.run() }
            }
            // Runs only after the saved theme is restored and every pre-auth step has finished.
            // Both observers below start only once this returns.
            auth.bootstrap()
            // Each collect keeps suspending while its flow emits, so each collector gets its own
            // coroutine. Otherwise the sign-out observer below would never start.
            scope.launch {
                auth.confirmation077.collect { confirmation ->
                    if (confirmation != null) installation.refresh()
                }
            }
            // Contact aliases and names belong to the signed-in account; clear them on sign-out.
            scope.launch {
                // Emits the current state first, so names and aliases are refreshed or cleared
                // right after bootstrap.
                auth.state.collect { auth ->
                    val user = auth.user
                    if (user == null) {
                        contactAliases.clearOwner()
                        contactNames.clear()
                    } else {
                        contactAliases.refresh(user.id)
                        contactNames.refresh()
                    }
                }
            }
        }
    }
}

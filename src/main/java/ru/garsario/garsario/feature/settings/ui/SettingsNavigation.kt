/*
 * Registers the settings destinations on a navigation graph, each keyed by a type-safe route
 * object and bound to its screen composable. Most back callbacks go through popFrom with the
 * destination's own entry, so a callback firing late cannot pop a screen above it. Linking a
 * device returns a result from the scan destination to the linked-devices destination: the scan
 * side writes a string into the previous entry's savedStateHandle and pops. The list side observes
 * that key as state and clears it once shown. Forward moves often use launchSingleTop, so a
 * repeated tap does not stack a second copy of the same route.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.AdminRoute
import ru.garsario.garsario.app.nav.BlockedUsersRoute
import ru.garsario.garsario.app.nav.CallDiagnosticsRoute
import ru.garsario.garsario.app.nav.CallsSettingsRoute
import ru.garsario.garsario.app.nav.DeleteAccountRoute
import ru.garsario.garsario.app.nav.EditProfileRoute
import ru.garsario.garsario.app.nav.EventsSettingsRoute
import ru.garsario.garsario.app.nav.LinkDeviceScanRoute
import ru.garsario.garsario.app.nav.LinkedDevicesRoute
import ru.garsario.garsario.app.nav.NotificationsSettingsRoute
import ru.garsario.garsario.app.nav.PrivacySettingsRoute
import ru.garsario.garsario.app.nav.ProfileRoute
import ru.garsario.garsario.app.nav.SecurityRoute
import ru.garsario.garsario.app.nav.SettingsRoute
import ru.garsario.garsario.app.nav.StatusSettingsRoute
import ru.garsario.garsario.app.nav.ThemesRoute
import ru.garsario.garsario.feature.admin.ui.AdminScreen
import ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersScreen
import ru.garsario.garsario.feature.devices.scan.LinkScanScreen
import ru.garsario.garsario.feature.devices.ui.LinkedDevicesScreen
import ru.garsario.garsario.feature.profile.ui.EditProfileScreen
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsScreen
import ru.garsario.garsario.feature.profile.ui.PrivacySettingsScreen
import ru.garsario.garsario.feature.profile.ui.ProfileScreen
import ru.garsario.garsario.feature.profile.ui.SecurityScreen
import ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsScreen
import ru.garsario.garsario.feature.themes.ui.ThemesScreen

/**
 * Key shared by the scan destination, which writes the link result, and the linked-devices
 * destination, which reads and clears it; null means no pending result.
 */
private const val LINKED_RESULT = "linked_result"

/**
 * Settings-area routes: the settings hub and its sub-screens.
 */
internal fun NavGraphBuilder.settingsGraph(nav: NavHostController) {
    composable<ContactNameSourceRoute080> { e ->
        ContactNameSourceScreen080(onBack = { nav.popFrom(e) })
    }
    // launchSingleTop keeps a double tap on auto-download from pushing a second media settings
    // entry while one is already on top.
    composable<DataStorageSettingsRoute090> { e ->
        DataStorageSettingsScreen090(
            onBack = { nav.popFrom(e) },
            onAutoDownload = { nav.navigate(MediaAutoDownloadSettingsRoute090) { launchSingleTop = true } },
        )
    }
    composable<MediaAutoDownloadSettingsRoute090> { e ->
        MediaAutoDownloadSettingsScreen090(onBack = { nav.popFrom(e) })
    }
    // The hub's back pops whatever entry is currently on top, without the entry check that popFrom
    // applies.
    composable<SettingsRoute> {
        SettingsTab(
            nav,
            onBack = { nav.popBackStack() },
        )
    }
    composable<ProfileRoute> { e ->
        ProfileScreen(
            nav,
            e,
            onBack = { nav.popFrom(e) },
        )
    }
    composable<EditProfileRoute> { e ->
        EditProfileScreen(
            nav,
            onBack = { nav.popFrom(e) },
        )
    }
    composable<NotificationsSettingsRoute> { e ->
        NotificationsSettingsScreen(onBack = { nav.popFrom(e) })
    }
    composable<PrivacySettingsRoute> { e ->
        PrivacySettingsScreen(
            onBack = { nav.popFrom(e) },
            onBlocked = { nav.navigate(BlockedUsersRoute) },
        )
    }
    composable<BlockedUsersRoute> { e ->
        BlockedUsersScreen(onBack = { nav.popFrom(e) })
    }
    // A second tap on delete account while that screen is on top reuses it instead of adding
    // another entry.
    composable<SecurityRoute> { e ->
        SecurityScreen(
            onBack = { nav.popFrom(e) },
            onDeleteAccount = { nav.navigate(DeleteAccountRoute) { launchSingleTop = true } },
        )
    }
    composable<LinkedDevicesRoute> { e ->
        // LinkScanScreen (другой back-stack entry) возвращает результат привязки через
        // savedStateHandle; показываем его как сообщение о прогрессе.
        val linkResult = e.savedStateHandle.getStateFlow<String?>(LINKED_RESULT, null).collectAsStateWithLifecycle()
        // Resetting the key to null in onLinkedShown makes each result appear once, so returning
        // to or recomposing this screen does not repeat the same message.
        LinkedDevicesScreen(
            onBack = { nav.popFrom(e) },
            onLinkDevice = { nav.navigate(LinkDeviceScanRoute) { launchSingleTop = true } },
            linkedMessage = linkResult.value,
            onLinkedShown = { e.savedStateHandle[LINKED_RESULT] = null },
        )
    }
    composable<LinkDeviceScanRoute> { e ->
        LinkScanScreen(
            onBack = { nav.popFrom(e) },
            onFinish = { result ->
                if (nav.currentBackStackEntry?.id == e.id) {
                    // The write must come before the pop, because afterwards
                    // previousBackStackEntry no longer points at the screen that opened the scan;
                    // with no previous entry the write is skipped but the pop still runs.
                    nav.previousBackStackEntry?.savedStateHandle?.set(LINKED_RESULT, result)
                    nav.popBackStack()
                }
            },
        )
    }
    composable<ThemesRoute> { e ->
        ThemesScreen(onBack = { nav.popFrom(e) })
    }
    composable<AdminRoute> { e ->
        AdminScreen(onBack = { nav.popFrom(e) })
    }
    // The controller is passed in directly, so this screen drives its own forward navigation
    // rather than through callbacks defined here.
    composable<CallsSettingsRoute> { e ->
        CallsSettingsScreen(
            nav,
            onBack = { nav.popFrom(e) },
        )
    }
    composable<EventsSettingsRoute> { e ->
        EventsSettingsScreen(onBack = { nav.popFrom(e) })
    }
    composable<StatusSettingsRoute> { e ->
        StatusSettingsScreen(onBack = { nav.popFrom(e) })
    }
    composable<CallDiagnosticsRoute> { e ->
        CallDiagnosticsScreen(onBack = { nav.popFrom(e) })
    }
}

// Pops only while the given entry is still on top, so repeated back taps don't pop further screens.
internal fun NavHostController.popFrom(entry: NavBackStackEntry) {
    // Comparing ids rather than routes lets two entries of the same route be told apart; a null
    // current entry never equals the id, so nothing is popped.
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}

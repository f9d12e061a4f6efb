/*
 * Builds the home screen, which hosts one tab at a time inside a navigation frame. The tab choice,
 * badge counts and call state come from ShellViewModel, and the chat filter and unread data come
 * from ChatsListViewModel. All of these go to GlassNavigationFrame, which hands back a modifier
 * that wraps the selected tab's content. Each tab is rendered under a saveable-state key equal to
 * its enum name, so switching away and back restores that tab's saved state. While a call is
 * active, back opens a confirmation dialog instead of leaving directly.
 */
package ru.garsario.garsario.feature.shell

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.calls.log.CallsLogScreen
import ru.garsario.garsario.feature.chats.ui.list.ChatsListTab
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel
import ru.garsario.garsario.feature.contacts.ui.ContactsTab
import ru.garsario.garsario.feature.feed.ui.FeedTab
import ru.garsario.garsario.feature.settings.ui.SettingsTab
import ru.garsario.garsario.feature.statuses.ui.StatusesTab
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.MotionLabel
import ru.garsario.garsario.ui.motion.TextButton

@Composable
fun HomeShell(
    nav: NavHostController,
    vm: ShellViewModel = hiltViewModel(),
) {
    val state by vm.current.collectAsStateWithLifecycle()
    val chatsBadge by vm.chatsBadge.collectAsStateWithLifecycle()
    val settingsBadge by vm.settingsBadge.collectAsStateWithLifecycle()
    val missedCalls by vm.missedCalls.collectAsStateWithLifecycle()
    val callActive by vm.callActive.collectAsStateWithLifecycle()
    // Keeps saved UI state per key, so each HomeTab's rememberSaveable values survive while
    // another tab is shown.
    val tabHolder = rememberSaveableStateHolder()
    var showExitDialog by remember { mutableStateOf(false) }
    val activity = LocalActivity.current

    // Filter and unread state of the chats list, shown by the navigation frame.
    val chatsListModel: ChatsListViewModel = hiltViewModel()
    val chatsVmState by chatsListModel.state.collectAsStateWithLifecycle()

    // While a call is active, back asks before hanging up and leaving.
    BackHandler(enabled = callActive) { showExitDialog = true }
    // onExit clears the flag, then hangs up, then finishes the activity; if LocalActivity is null,
    // only the hang-up happens.
    if (showExitDialog) {
        ExitDuringCallDialog(
            onStay = { showExitDialog = false },
            onExit = { showExitDialog = false; vm.hangUp(); activity?.finish() },
        )
    }

    Scaffold(
        bottomBar = {},
        // No window insets are applied to the content here.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            GlassNavigationFrame(
                current = state,
                badges = mapOf(
                    HomeTab.Chats to chatsBadge,
                    HomeTab.Calls to missedCalls,
                    HomeTab.Settings to settingsBadge,
                ),
                filterState = chatsVmState.filter,
                unreadChats = chatsVmState.unreadChats,
                onSelect = vm::select,
                onFilterChange = chatsListModel::setFilter,
            ) { contentModifier ->
                val contentPadding: Modifier = contentModifier.then(
                    when (state) {
                        // These four tabs fill the frame as given; Feed and Settings get an extra
                        // 128 dp of bottom padding on top of the frame's modifier.
                        HomeTab.Chats, HomeTab.Calls, HomeTab.Statuses, HomeTab.Contacts -> Modifier
                        else -> Modifier.padding(bottom = 128.dp)
                    }
                )
                Box(contentPadding, contentAlignment = Alignment.TopStart) {
                    // With motion off, the tab switches instantly and only one keyed provider is
                    // composed.
                    if (!LocalUiMotionEnabled.current) {
                        tabHolder.SaveableStateProvider(state.name) { TabContent(state, nav) }
                    } else {
                        // During the 160 ms fade, both the old and the new tab are composed, each
                        // under its own key, so their saved states stay separate.
                        Crossfade(targetState = state, animationSpec = tween(160), label = "homeTab") { shown ->
                            tabHolder.SaveableStateProvider(shown.name) { TabContent(shown, nav) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a tab icon with an optional count badge; the icon itself has no content description.
 */
@Composable
internal fun TabIcon(vector: ImageVector, count: Int) {
    // The badge and its spoken count label appear only when count is positive; zero or negative
    // counts show the bare icon.
    BadgedBox(
        badge = {
            if (count > 0) Badge(Modifier.semantics { contentDescription = "Новых: $count" }) { MotionLabel(count.toString()) }
        },
    ) { Icon(vector, null) }
}

/**
 * The when is exhaustive over HomeTab, so adding a tab means adding a branch here and in
 * TabContent, or the code won't compile.
 */
internal fun getIcon(tab: HomeTab): ImageVector = when (tab) {
    HomeTab.Statuses -> XionIcons.playCircleOutline
    HomeTab.Chats -> XionIcons.chatBubbleOutline
    HomeTab.Feed -> XionIcons.dynamicFeed
    HomeTab.Contacts -> XionIcons.contactsOutlined
    HomeTab.Settings -> XionIcons.settingsOutlined
    HomeTab.Calls -> XionIcons.phoneOutlined
}

@Composable
private fun TabContent(tab: HomeTab, controller: NavHostController) {
    // Receives the tab that Crossfade is currently drawing, which during a fade may differ from
    // the selected state.
    when (tab) {
        HomeTab.Statuses -> StatusesTab(controller)
        HomeTab.Chats -> ChatsListTab(controller, false)
        // The calls log is shown in embedded mode when used as a home tab.
        HomeTab.Calls -> CallsLogScreen(controller, embedded = true)
        HomeTab.Feed -> FeedTab(controller)
        HomeTab.Contacts -> ContactsTab(controller)
        HomeTab.Settings -> SettingsTab(controller)
    }
}

@Composable
private fun ExitDuringCallDialog(onStay: () -> Unit, onExit: () -> Unit) {
    // Tapping outside or pressing back counts as staying, because onDismissRequest is the same
    // callback as Cancel.
    AlertDialog(
        onDismissRequest = onStay,
        confirmButton = {
            TextButton(onClick = onExit) { MotionLabel("Завершить и выйти") }
        },
        dismissButton = { TextButton(onClick = onStay) { MotionLabel("Отмена") } },
        title = { MotionLabel("Выйти во время звонка?") },
        text = { MotionLabel("Закрытие приложения завершит текущий звонок.") },
    )
}

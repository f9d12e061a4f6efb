/*
 * Draws the current tab's content full screen and overlays it at the bottom, above the system
 * navigation bar, with a glass tab bar. On the Chats tab a row of list filters sits above that
 * bar. The frame holds no state of its own: the current tab, badges, filter and unread count come
 * in as parameters, and taps go out through onSelect and onFilterChange.
 */
package ru.garsario.garsario.feature.shell

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.ui.list.ChatFilter
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.MotionLabel
import ru.garsario.garsario.ui.motion.commonGlassSurface

/**
 * Рамка главного экрана: содержимое вкладки во весь экран, поверх него снизу стеклянная панель
 * вкладок с бейджами, а на вкладке «Чаты» над ней ещё и фильтры списка.
 */
@Composable
fun GlassNavigationFrame(
    current: HomeTab,
    badges: Map<HomeTab, Int>,
    filterState: ChatFilter,
    unreadChats: Int,
    onSelect: (HomeTab) -> Unit,
    onFilterChange: (ChatFilter) -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // Content is drawn first, so the Column that follows lies on top of it. Content receives
        // the fill-size modifier and applies it itself.
        content(Modifier.fillMaxSize())
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Filters appear only on the Chats tab; on other tabs the Column holds just the tab
            // bar.
            if (current == HomeTab.Chats) {
                // Horizontal scrolling lets every ChatFilter entry stay reachable on a narrow
                // screen.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The Unread chip adds the count after its title when it is above zero, for
                    // example the title followed by " 7". At zero only the title shows.
                    ChatFilter.entries.forEach { f ->
                        val label = if (f == ChatFilter.Unread && unreadChats > 0) "${f.title} $unreadChats" else f.title
                        FilterChip(selected = f == filterState, onClick = { onFilterChange(f) }, label = { MotionLabel(label) })
                    }
                }
            }
            val shape = RoundedCornerShape(28.dp)
            // selectableGroup on the row, with Role.Tab on each child, lets accessibility services
            // treat the tabs as one group.
            Row(
                Modifier.fillMaxWidth().commonGlassSurface(shape, MaterialTheme.colorScheme.surface).clip(shape)
                    .padding(vertical = 6.dp).selectableGroup(),
            ) {
                // Each tab gets weight 1, so the bar is split evenly across the HomeTab entries in
                // their declared order.
                HomeTab.entries.forEach { tab ->
                    val selected = tab == current
                    val tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(20.dp))
                            .selectable(selected = selected, role = Role.Tab, onClick = { onSelect(tab) })
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Providing the tint as LocalContentColor colours both the icon and the
                        // label without passing the colour to each.
                        CompositionLocalProvider(LocalContentColor provides tint) {
                            // A tab missing from badges gets 0.
                            TabIcon(getIcon(tab), badges[tab] ?: 0)
                            MotionLabel(tabTitle(tab), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when covers every HomeTab, so a new tab will not compile until it has a title here.
 */
private fun tabTitle(tab: HomeTab): String = when (tab) {
    HomeTab.Statuses -> "Статусы"
    HomeTab.Chats -> "Чаты"
    HomeTab.Calls -> "Звонки"
    HomeTab.Feed -> "Лента"
    HomeTab.Contacts -> "Контакты"
    HomeTab.Settings -> "Настройки"
}

/*
 * Defines reusable composable lambdas as top-level values for the chats list tab: dialog text,
 * button labels, icons, list headers, a search-progress row and the title row. Each value is
 * created once when the file's class loads, so any caller gets the same instance. The receiver
 * type of each value decides where it can go: RowScope values fit button content slots,
 * LazyItemScope values fit lazy list items, and values with no receiver fit plain slots.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Title for the "Покинуть канал?" (Leave channel?) dialog. It has no receiver, unlike the confirm
 * and cancel labels below, which take RowScope.
 */
val leaveChannelTitle: @Composable () -> Unit = @Composable { Text("Покинуть канал?") }
val leaveChannelConfirmLabel: @Composable RowScope.() -> Unit = @Composable { Text("Покинуть") }
val leaveChannelCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Отмена") }
val newChatIcon: @Composable () -> Unit = @Composable { Icon(XionIcons.EditSquare, contentDescription = null) }
val newChatLabel: @Composable () -> Unit = @Composable { Text("Новый чат") }
val retryLabel: @Composable RowScope.() -> Unit = @Composable { Text("Повторить") }
/**
 * Shows a 20 dp spinner, a 12 dp gap and then the text "Searching users and channels…". The row
 * fills the full width and has 16 dp of padding on all sides, so it lines up with the section
 * headers below.
 */
val searchProgressItem: @Composable LazyItemScope.() -> Unit = @Composable { Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Start) { CircularProgressIndicator(modifier = Modifier.size(20.dp)); Spacer(androidx.compose.ui.Modifier.width(12.dp)); Text("Поиск пользователей и каналов…") } }
/**
 * Uses the same 16 dp padding and titleSmall style as the users header, so the two section headers
 * look alike.
 */
val channelsHeaderItem: @Composable LazyItemScope.() -> Unit = @Composable { Text("Каналы", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall) }
val usersHeaderItem: @Composable LazyItemScope.() -> Unit = @Composable { Text("Пользователи", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall) }
/**
 * Shows the bold title "Чаты" (Chats) followed by an expand arrow. weight(1f, fill = false)
 * measures the 4 dp spacer and the 20 dp arrow first. The text then gets only the width that is
 * left, up to its natural width, and is ellipsized on one line. heightIn keeps the row at least 48
 * dp tall.
 */
val chatsTitleRow: @Composable () -> Unit = @Composable { Row(modifier = Modifier.heightIn(min = (48).dp).padding(horizontal = (8).dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Text("Чаты", modifier = Modifier.weight(1f, fill = false), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge); Spacer(modifier = Modifier.width(4.dp)); Icon(XionIcons.ExpandMore, contentDescription = null, modifier = Modifier.size(20.dp)) } }
val chatsLabel: @Composable () -> Unit = @Composable { Text("Чаты") }
val doneAllIcon: @Composable () -> Unit = @Composable { Icon(XionIcons.DoneAll, contentDescription = null) }
/**
 * Like doneAllIcon, it passes a null content description, and only the vector differs.
 */
val groupsIcon: @Composable () -> Unit = @Composable { Icon(XionIcons.GroupsOutlined, contentDescription = null) }

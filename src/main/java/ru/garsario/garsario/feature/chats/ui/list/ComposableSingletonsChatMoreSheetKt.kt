/*
 * Defines two composable lambdas as top-level values for a sheet's close icon and its "Отмена"
 * (Cancel) label, so every caller shares one instance of each.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * The 28 dp size is fixed here rather than by the caller, and "Закрыть" (Close) is passed as the
 * content description.
 */
val moreSheetCloseIcon: @Composable () -> Unit = @Composable { Icon(XionIcons.Close, contentDescription = "Закрыть", modifier = Modifier.size(28.dp)) }
/**
 * The RowScope receiver fits the content slot of Material3 buttons, and the 17 sp size is set
 * directly instead of coming from theme typography.
 */
val moreSheetCancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Отмена", fontSize = 17.sp) }

/*
 * Keeps two composable lambdas as shared single instances, so the same content objects are passed
 * on every recomposition. One draws the title text. The other draws a copy action's content.
 */
package ru.garsario.garsario.feature.settings.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object ComposableSingletonsCallDiagnosticsScreenKt {
    internal val `lambda-395333123`: @Composable () -> Unit = @Composable { Text("Технические записи") }
    /**
     * Runs with a RowScope receiver, so a 22 dp icon, a 10 dp gap and the 17 sp semibold label sit
     * left to right in that order. The icon has no content description of its own.
     */
    internal val `lambda-1276606826`: @Composable RowScope.() -> Unit = @Composable { Icon(XionIcons.copyAllOutlined, contentDescription = null, modifier = Modifier.size(22.dp)); Spacer(Modifier.width(10.dp)); Text("Скопировать журнал", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

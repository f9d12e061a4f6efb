/*
 * Defines one composable block, with a RowScope receiver, that lays out an outlined privacy icon
 * at 22 dp, a 10 dp gap and a 17 sp label in a row.
 */
package ru.garsario.garsario.ui.mic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * As a property of a singleton object, the lambda is created once and every caller shares that
 * same instance.
 */
internal object MicInfoSheetLambdas {
    // Содержимое кнопки: иконка, отступ и подпись.
    @Suppress("unused")
    val lambda: @Composable RowScope.() -> Unit = {
        Icon(XionIcons.privacyTipOutlined, null, Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Text("Показать в настройках Android", fontSize = 17.sp)
    }
}

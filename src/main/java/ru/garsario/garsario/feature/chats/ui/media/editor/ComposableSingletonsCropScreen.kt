/*
 * Fixed content for the crop screen's cancel text, rotate-left icon and done text, each built once
 * as a top-level value and reused wherever it is referenced.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.ui.motion.Icon

// Static composable contents used by the crop screen.

internal val cropCancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена", color = Color.White)
}

internal val cropRotateLeftIconContent: @Composable () -> Unit = @Composable {
    // Passes a Russian label meaning rotate, not null, as Icon's second argument.
    Icon(EditorIcons.RotateLeft, "Повернуть")
}

internal val cropDoneButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Готово")
}

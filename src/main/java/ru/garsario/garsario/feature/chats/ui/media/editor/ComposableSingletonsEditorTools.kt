/*
 * Fixed labels for the editor tools: two done labels and a white cancel label, each a RowScope
 * lambda matching a Material3 button's content slot.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Static composable contents used by the editor tools.

internal val editorToolsDoneButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Готово")
}

internal val editorToolsCancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена", color = Color.White)
}

/**
 * Same text as editorToolsDoneButtonContent but held as a separate value.
 */
internal val editorToolsSecondDoneButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Готово")
}

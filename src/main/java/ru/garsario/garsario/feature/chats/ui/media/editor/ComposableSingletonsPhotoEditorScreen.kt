/*
 * Fixed content for the photo editor screen: the discard-send dialog's title, message and two
 * button labels, the toolbar and action icons, the text-tool glyph and the caption placeholder.
 * Each is a top-level value, so it is created once and the same lambda is reused each time it is
 * referenced.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Static composable contents used by the photo editor screen.

internal val discardDialogConfirmContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Отменить отправку")
}

internal val discardDialogDismissContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Продолжить")
}

internal val discardDialogTitleContent: @Composable () -> Unit = @Composable {
    Text("Отменить отправку?")
}

internal val discardDialogTextContent: @Composable () -> Unit = @Composable {
    // Warns that edits and captions will not be kept.
    Text("Правки и подписи не сохранятся.")
}

/**
 * This icon lambda and every one below it pass null as Icon's second argument.
 */
internal val photoEditorCloseIconContent: @Composable () -> Unit = @Composable {
    Icon(XionIcons.close, null)
}

internal val photoEditorHdIconContent: @Composable () -> Unit = @Composable {
    Icon(EditorIcons.Hd, null)
}

internal val photoEditorCropRotateIconContent: @Composable () -> Unit = @Composable {
    Icon(EditorIcons.CropRotate, null)
}

internal val photoEditorEmojiIconContent: @Composable () -> Unit = @Composable {
    Icon(XionIcons.emojiEmotionsOutlined, null)
}

internal val photoEditorTextToolContent: @Composable () -> Unit = @Composable {
    // The text tool shows a bold 18sp Aa glyph instead of an icon.
    Text("Aa", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

internal val photoEditorDrawIconContent: @Composable () -> Unit = @Composable {
    Icon(EditorIcons.Draw, null)
}

internal val photoEditorAddPhotoIconContent: @Composable () -> Unit = @Composable {
    Icon(EditorIcons.AddPhoto, null)
}

internal val photoEditorCaptionPlaceholderContent: @Composable () -> Unit = @Composable {
    // White at 60% alpha renders the placeholder as dimmed white.
    Text("Добавить подпись…", color = Color.White.copy(alpha = 0.6f))
}

internal val photoEditorSendIconContent: @Composable () -> Unit = @Composable {
    Icon(XionIcons.send, null)
}

internal val photoEditorDeleteIconContent: @Composable () -> Unit = @Composable {
    Icon(XionIcons.deleteOutline, null)
}

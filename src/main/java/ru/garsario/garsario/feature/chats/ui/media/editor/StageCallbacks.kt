package ru.garsario.garsario.feature.chats.ui.media.editor

/** Обратные вызовы сцены: правки State, жесты сцены и редактирование стикера. */
internal class StageCallbacks(
    val onEdits: ((PhotoEdits) -> PhotoEdits) -> Unit,
    val onTap: () -> Unit,
    val onSwipeUp: () -> Unit,
    val onSwipeDown: () -> Unit,
    val onEditText: (StickerOverlay) -> Unit,
    val onStickerDrag: (Boolean) -> Unit,
)

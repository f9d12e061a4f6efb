/*
 * Compose controls for a photo editor's drawing, text and emoji tools, laid over the image. The
 * caller owns the persistent editor state. DrawTools and ColorRow only report picks through
 * callbacks, as a copied BrushStyle or a Long color, and draw whatever brush and selection they
 * are given back. TextTool keeps the typed text and chosen color in local state keyed to the
 * draft's id, and hands a copied StickerOverlay out only when "Далее" is pressed, so cancelling
 * drops the edits. ColorRow serves both the drawing and text tools, and EmojiTool puts a header
 * with a close button above EmojiPanelImpl.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.feature.chats.ui.media.emoji.EmojiPanelImpl
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

// Подписи цветов палитры для screen-reader (по индексу в PALETTE).
private val COLOR_NAMES = listOf("Белый", "Чёрный", "Красный", "Жёлтый", "Зелёный", "Синий", "Фиолетовый")

/**
 * Горизонтально прокручиваемая полоса цветов палитры; выбранный цвет крупнее и с толстым белым ободком.
 */
@Composable
fun ColorRow(selected: Long, onPick: (Long) -> Unit, modifier: Modifier = Modifier) {
    // A swatch counts as selected only when its Long equals selected exactly, so a color outside
    // PALETTE highlights nothing. The horizontal scroll lets the row grow wider than the screen.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The index links each swatch to its screen-reader label in COLOR_NAMES by position.
        PALETTE.forEachIndexed { index, c ->
            val isSelected = c == selected
            // The outer 48dp circle is the touch target and holds the semantics. The visible
            // swatch inside is smaller, so every swatch takes the same space whether or not it is
            // selected.
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape)
                    .clickable(role = Role.Button) { onPick(c) }
                    .semantics {
                        // getOrElse avoids an out-of-range failure when PALETTE has more entries
                        // than COLOR_NAMES; any extra swatches get the generic label.
                        contentDescription = COLOR_NAMES.getOrElse(index) { "Цвет" }
                        this.selected = isSelected
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A selected swatch is 36dp with an opaque 3dp white ring; any other swatch is
                // 30dp with a 1.5dp ring at 60% alpha.
                Box(
                    Modifier.size(if (isSelected) 36.dp else 30.dp).clip(CircleShape)
                        .background(c.toColor())
                        .border(
                            if (isSelected) 3.dp else 1.5.dp,
                            if (isSelected) Color.White else Color.White.copy(alpha = 0.6f),
                            CircleShape,
                        )
                )
            }
        }
    }
}

/**
 * Рисование: полоса цветов + тонкая/средняя/толстая "кисть" + отмена штриха.
 */
@Composable
fun DrawTools(
    brush: BrushStyle,
    canUndo: Boolean,
    onBrush: (BrushStyle) -> Unit,
    onUndo: () -> Unit,
    onDone: () -> Unit,
) {
    // The full-screen Box pins a toolbar to the top and a panel to the bottom, leaving the middle
    // clear for the image beneath.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Панель инструментов: справа "Готово", слева отмена последнего штриха.
        Row(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Иконка без подписи; описание для screen-reader передаётся в RoundButton.
            RoundButton("Отменить последнее", onClick = { if (canUndo) onUndo() }) {
                // The undo button stays clickable. When canUndo is false, the click lambda ignores
                // it and the icon is dimmed to 40% alpha instead.
                Icon(
                    EditorIcons.Undo,
                    contentDescription = null,
                    tint = if (canUndo) Color.White else Color.White.copy(alpha = 0.4f),
                )
            }
            // The weighted spacer takes all leftover width and pushes "Готово" to the right edge.
            Spacer(Modifier.weight(1f))
            // heightIn keeps the button at least 48dp tall as a touch target, whatever its text
            // size.
            Button(onClick = onDone, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("Готово", color = Color.White)
            }
        }

        // Нижняя панель: ряд толщин кисти + палитра цветов.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .navigationBarsPadding()
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // У кнопок толщины нет текста => contentDescription на каждой кнопке.
            val widthNames = listOf("Тонкая линия", "Средняя линия", "Толстая линия")
            // There is one button per BRUSH_WIDTHS entry. widthNames is read with the same index,
            // so it needs at least as many names as there are widths, or the lookup throws.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Selection compares brush.widthDp with each width exactly, so a width not in
                // BRUSH_WIDTHS leaves no button highlighted.
                BRUSH_WIDTHS.forEachIndexed { index, w ->
                    val selected = brush.widthDp == w
                    // A width pick sends a copy of brush with only widthDp changed, keeping the
                    // current color. The new brush shows up here only once the caller passes it
                    // back in.
                    Box(
                        modifier = Modifier.size(48.dp).clip(CircleShape)
                            .background(if (selected) Color.White.copy(alpha = 0.25f) else Color.Transparent)
                            .clickable(role = Role.Button) { onBrush(brush.copy(widthDp = w)) }
                            .semantics(mergeDescendants = false) {
                                contentDescription = widthNames[index]
                                this.selected = selected
                            },
                        contentAlignment = Alignment.Center,
                        // Кружок размером с толщину кисти (+6dp) в текущем цвете, с тонким белым ободком.
                        content = { Box(Modifier.size((w + 6f).dp).clip(CircleShape).background(brush.color.toColor()).border(1.dp, Color.White, CircleShape)) },
                    )
                }
            }
            // A color pick mirrors the width buttons: only color changes in the copy, so the
            // chosen width is kept.
            ColorRow(selected = brush.color, onPick = { onBrush(brush.copy(color = it)) }, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}

/**
 * Инструмент "Текст": крупный ввод текста прямо на фото + палитра цвета + "Готово".
 * [draft] — редактируемый текстовый оверлей (с пустым или уже введённым текстом).
 */
@Composable
fun TextTool(
    draft: StickerOverlay,
    onDone: (StickerOverlay) -> Unit,
    onCancel: () -> Unit,
) {
    // Состояние привязано к draft.id: для нового draft начальный текст и цвет берутся из него.
    var fieldValue by remember(draft.id) {
        // The selection starts at the end of the existing text, so the cursor lands after it; for
        // "Hi" it is TextRange(2). Because of the draft.id key, recompositions with the same id
        // keep the user's edits even if draft.text changes, and a new id starts over from the new
        // draft.
        mutableStateOf(TextFieldValue(draft.text, TextRange(draft.text.length)))
    }
    var color by remember(draft.id) { mutableStateOf(draft.color) }
    // The FocusRequester has no key, so one instance serves every draft shown by this composable.
    val focus = remember { FocusRequester() }
    // Focus is requested once per draft id, so the field is ready for typing right away.
    // runCatching swallows the exception requestFocus throws when the requester is not attached to
    // a focusable node, so a failed focus does not crash the screen.
    LaunchedEffect(draft.id) { runCatching { focus.requestFocus() } }
    // paint is read from the local color on each recomposition, so text, shadow and cursor follow
    // a new pick at once.
    val paint = color.toColor()

    // imePadding keeps the field and the bottom palette above the on-screen keyboard; the
    // translucent backdrop dims the photo behind.
    Column(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Верхняя панель: Отмена слева, Далее справа.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Cancel only calls onCancel. The local text and color are dropped, and draft is left
            // untouched.
            TextButton(onClick = onCancel, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("Отмена", color = Color.White)
            }
            Spacer(Modifier.weight(1f))
            // This is the only path that returns edits: draft is copied with the current text and
            // color, keeping its id and other fields. Empty text is passed on unchecked.
            Button(
                onClick = { onDone(draft.copy(text = fieldValue.text, color = color)) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("Далее", color = Color.White)
            }
        }

        // Центр: поле ввода крупным шрифтом (цветом выбора). Курсор/placeholder центрируем.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Centered bold 34sp text gives the look of lettering written onto the photo. The
            // field fills the width so long lines wrap inside the 24dp side padding.
            BasicTextField(
                value = fieldValue,
                onValueChange = { fieldValue = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .semantics { contentDescription = "Добавить текст" },
                textStyle = TextStyle(
                    color = paint,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    // Тень — контур вокруг букв: для второго цвета палитры белая, иначе чёрная.
                    shadow = Shadow(
                        color = if (color == PALETTE[1]) Color.White else Color.Black,
                        offset = Offset.Zero,
                        blurRadius = 6f,
                    ),
                ),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                cursorBrush = SolidColor(
                    // Курсор в цвет текста, но для второго цвета палитры — белый.
                    if (color == PALETTE[1]) Color.White else paint
                ),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) {
                        // The placeholder shows only while the text is empty. It shares a centered
                        // Box with the inner field, so the cursor appears over it.
                        if (fieldValue.text.isEmpty()) Text("Напишите текст", color = Color.White.copy(alpha = 0.6f), fontSize = 28.sp, textAlign = TextAlign.Center)
                        inner()
                    }
                },
            )
        }

        // Нижняя панель: выбор цвета текста.
        ColorRow(
            selected = color,
            onPick = { color = it },
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(8.dp),
        )
    }
}

/**
 * Инструмент "Смайлик": панель смайликов, выбор одного -> [onPick].
 * Внутри используется общий компонент [EmojiPanelImpl].
 */
@Composable
fun EmojiTool(onPick: (String) -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The panel spans the full width and takes its height from its content; navigationBarsPadding
    // keeps the emoji grid clear of the system bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Шапка панели: подпись и крестик закрытия.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Добавить смайлик",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
            )
            // The close control uses the same 48dp circular touch target as the swatches. Its icon
            // has no description of its own, since the Box semantics provide "Закрыть".
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onClose)
                    .semantics(mergeDescendants = false) { contentDescription = "Закрыть" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(XionIcons.close, contentDescription = null)
            }
        }
        Spacer(Modifier.width(1.dp))
        // onPick goes straight to EmojiPanelImpl, so EmojiTool adds nothing between a pick and the
        // caller. Closing happens only through onClose.
        EmojiPanelImpl(onPick, Modifier.fillMaxWidth())
    }
}

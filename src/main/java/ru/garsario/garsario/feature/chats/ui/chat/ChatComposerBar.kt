/*
 * Renders the chat message input row: an attach button, a rounded pill holding the text field and
 * an emoji/keyboard toggle, a camera button, and a trailing slot the caller fills. The caller owns
 * the text state and the focus requester, and this code only reports edits, focus and taps through
 * callbacks. The attach and camera buttons call onInputFocused before their own callback, and the
 * field calls it when it gains focus. The `expanded` and `showEmoji` flags change what the attach
 * and emoji buttons do and how they are labelled. The short overload passes no mention candidates
 * to the full one.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.garsario.garsario.ui.glassRim088
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

@Composable
fun ChatComposerBar(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    inputFocus: FocusRequester,
    showEmoji: Boolean,
    expanded: Boolean,
    onAttach: () -> Unit,
    onCamera: () -> Unit,
    onToggleEmoji: () -> Unit,
    onInputFocused: () -> Unit,
    action: @Composable () -> Unit
) {
    // Delegates to the full overload with an empty mention list, for callers that have no member
    // data to pass.
    ChatComposerBar(
        value = value,
        onValueChange = onValueChange,
        inputFocus = inputFocus,
        showEmoji = showEmoji,
        expanded = expanded,
        onAttach = onAttach,
        onCamera = onCamera,
        onToggleEmoji = onToggleEmoji,
        onInputFocused = onInputFocused,
        mentionMembers = emptyList(),
        action = action
    )
}

@Composable
fun ChatComposerBar(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    inputFocus: FocusRequester,
    showEmoji: Boolean,
    expanded: Boolean,
    onAttach: () -> Unit,
    onCamera: () -> Unit,
    onToggleEmoji: () -> Unit,
    onInputFocused: () -> Unit,
    mentionMembers: List<ChatMentionCandidate>,
    action: @Composable () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val keyboardController = LocalSoftwareKeyboardController.current
    // This scope is tied to the composition and runs the attach button's refocus sequence, because
    // withFrameNanos suspends and cannot be called directly from a click lambda.
    val coroutineScope = rememberCoroutineScope()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start
    ) {
        // The order is onInputFocused, then onAttach, then the optional refocus. `expanded` is the
        // value captured in this composition, so the refocus branch follows the state from before
        // onAttach ran.
        IconButton(
            // When expanded, move focus back to the input and show the keyboard after the next frame
            onClick = { onInputFocused(); onAttach(); if (expanded) { coroutineScope.launch { inputFocus.requestFocus(); withFrameNanos { }; keyboardController?.show() } } },
            modifier = Modifier
                .size(48.dp)
                .background(colors.surfaceContainerHighest.copy(alpha = 0.75f), CircleShape)
                .glassRim088(CircleShape)
        ) {
            // The label follows `expanded`, so screen readers hear the close-and-type action only
            // while the branch above would refocus the field.
            Icon(
                XionIcons.attachFile,
                contentDescription = if (expanded) "Закрыть вложения и открыть клавиатуру" else "Прикрепить",
                modifier = Modifier.size(26.dp),
                tint = colors.onSurface
            )
        }
        Spacer(modifier = Modifier.width(6.dp))
        // weight(1f) gives this pill all width left after the three 48dp buttons and the 6dp
        // spacers, so the text field shrinks or grows with the screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .background(colors.surfaceContainerHighest.copy(alpha = 0.75f), RoundedCornerShape(25.dp))
                .glassRim088(RoundedCornerShape(25.dp)),
            verticalAlignment = Alignment.Bottom
        ) {
            val focusModifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .padding(start = 14.dp, top = 12.dp, bottom = 12.dp)
            // The remember call, keyed on the callback, keeps one handler instance across
            // recompositions. The handler reacts only when focus is gained, so losing focus does
            // not call onInputFocused.
            val focusedHandler = remember(onInputFocused) { { fs: FocusState -> if (fs.isFocused) onInputFocused() } }
            // focusRequester must be attached here so that inputFocus.requestFocus() in the attach
            // click targets this field.
            val finalModifier = focusModifier
                .focusRequester(inputFocus)
                .onFocusChanged(focusedHandler)
                .semantics { contentDescription = "Сообщение" }
            // The field starts at one line, grows to five and then scrolls. The mention
            // transformation changes only what is drawn, so `value` and the text passed to
            // onValueChange stay the raw text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = finalModifier,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
                cursorBrush = SolidColor(colors.primary),
                maxLines = 5,
                minLines = 1,
                visualTransformation = ChatMentionVisualTransformation(mentionMembers),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder shares the Box with the inner field and appears only
                        // while the text is empty, so it vanishes on the first character typed.
                        if (value.text.isEmpty()) {
                            Text(
                                text = "Сообщение",
                                style = MaterialTheme.typography.bodyLarge,
                                color = colors.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // When the attachment area is expanded, onAttach runs before the toggle, so both
            // actions happen on a single tap.
            IconButton(
                onClick = { if (expanded) onAttach(); onToggleEmoji() },
                modifier = Modifier.size(48.dp)
            ) {
                // The icon shows the mode a tap switches to: the keyboard icon while emoji are
                // shown, the emoji icon otherwise.
                Icon(
                    if (showEmoji) XionIcons.keyboard else XionIcons.emojiEmotionsOutlined,
                    contentDescription = if (showEmoji) "Клавиатура" else "Смайлики",
                    modifier = Modifier.size(26.dp),
                    tint = colors.onSurface
                )
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        // Unlike the attach button, the camera button has no filled background, only the glass
        // rim.
        IconButton(
            onClick = { onInputFocused(); onCamera() },
            modifier = Modifier
                .size(48.dp)
                .glassRim088(CircleShape)
        ) {
            Icon(XionIcons.photoCameraOutlined, contentDescription = "Снять фото", modifier = Modifier.size(26.dp), tint = colors.onSurface)
        }
        Spacer(modifier = Modifier.width(6.dp))
        // The caller's content sits last in the row. Alignment.Bottom on the outer row keeps it
        // level with the bottom of the pill as the field grows.
        Box(contentAlignment = Alignment.TopStart) { action() }
    }
}

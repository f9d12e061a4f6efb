package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

// Content of the caption dialog: the caption field with its counter, the optional
// audience choice and the action buttons.
@Composable
private fun CaptionDialogContent(
    isPhoto: Boolean,
    errorText: String?,
    captionFocusRequester: FocusRequester,
    caption: MutableState<String>,
    showCaptionAudience: Boolean,
    captionAudience: MutableState<String>,
    onSubmit: (String, String) -> Unit,
) {
    Column(Modifier.padding(24.dp)) {
        // The fields scroll inside this weighted column while the buttons below stay on screen;
        // fill = false lets the column shrink to its content when it is short.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                if (isPhoto) "Подпись к фотографии" else "Подпись к ролику",
                style = MaterialTheme.typography.headlineSmall,
            )
            // An empty string still renders a blank line with its top padding.
            if (errorText != null) {
                Text(
                    errorText,
                    Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = captionText(caption),
                onValueChange = {
                    // Input longer than the limit is ignored
                    if (it.length <= MAX_STATUS_CAPTION_LENGTH) {
                        // The whole edit is dropped rather than cut, so a paste that would exceed
                        // the limit leaves the previous caption unchanged.
                        setCaption(caption, it)
                    }
                },
                label = { Text("\u041f\u043e\u0434\u043f\u0438\u0441\u044c") },
                modifier = Modifier.fillMaxWidth().focusRequester(captionFocusRequester),
                maxLines = 3,
                minLines = 1,
                supportingContent = {
                    Text(
                        "${captionText(caption).length}/300",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
            Spacer(Modifier.height(16.dp))
            // When hidden, captionAudience keeps its current value and is still passed to every
            // action.
            if (showCaptionAudience) {
                Column(Modifier.selectableGroup()) {
                    Text("Кто увидит статус", style = MaterialTheme.typography.titleSmall)
                    // The first item of each pair is the value compared and stored in
                    // captionAudience; the second is only the label shown.
                    listOf(
                        "contacts" to "Контакты",
                        "public" to "Все",
                    ).forEach { (value, label) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = audienceValue(captionAudience) == value,
                                    onClick = { selectAudience(value, captionAudience) },
                                    role = Role.RadioButton,
                                )
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so that only the row's selectable handles taps, and
                            // the whole row is one touch target announced as a radio button.
                            RadioButton(
                                selected = audienceValue(captionAudience) == value,
                                onClick = null,
                            )
                            Text(label, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
        // When the three buttons do not fit on one line they wrap to a new row, still aligned to
        // the end.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(
                onClick = { firstButtonAction(onSubmit, captionAudience) },
            ) { Text("Без подписи") }
            TextButton(
                onClick = { secondButtonAction(onSubmit, captionAudience) },
            ) { Text("Пропустить") }
            Button(
                onClick = { confirmAction(onSubmit, caption, captionAudience) },
            ) { Text("Опубликовать") }
        }
    }
}

/**
 * Counted in String.length units (UTF-16 code units), so a character outside the BMP, such as most
 * emoji, uses two of the 300.
 */
private const val MAX_STATUS_CAPTION_LENGTH = 300

/*
 * Shows a dialog that switches HEON marks for the current screen share on or off, and tells the
 * user how to get touch display in other apps. The caller owns the state: `enabled` is only read
 * here, and a tap reports the new value through `onChange`, so the caller must store it and pass
 * it back for the switch to move. Closing the dialog calls `onClose`; the "Открыть" button calls
 * `onOpenSettings`.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.TextButton

@Composable
internal fun ScreenShareTouchSettings(
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Tapping outside the dialog and pressing "Готово" both call `onClose`, and neither saves
    // anything, because each toggle was already sent through `onChange`.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Готово") } },
        dismissButton = { TextButton(onOpenSettings) { Text("Открыть") } },
        title = { Text("Управление Android") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = enabled, role = Role.Switch, onValueChange = onChange),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // `weight(1f)` lets the label take the remaining width, which pushes the
                    // switch to the row's end.
                    Text("В HEON", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    // The whole row handles toggling, so the switch only mirrors the state.
                    Switch(checked = enabled, onCheckedChange = null)
                }
                Text(
                    "Метки HEON действуют до конца этой демонстрации.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This text describes an Android system setting that nothing in this dialog
                // changes.
                Text(
                    "Для касаний в других приложениях выберите показ всего экрана и включите «Показывать касания» в параметрах разработчика Android. Системная настройка действует и после звонка.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

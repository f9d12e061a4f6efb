/*
 * Shows a modal bottom sheet with the mic status as an icon and text line, fixed Russian text on
 * why other mic users can't be named, and a button that opens a system list. MicInfoSheet turns
 * the MicState into a MicStatus inside the sheet content and picks the line color from the
 * status's alarm flag. It passes the icon, text and color to the private StatusLine, and the icon
 * extension maps each status to a glyph. The button starts hiding the sheet and calls
 * onOpenSettings right away.
 */
package ru.garsario.garsario.ui.mic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.mic.MicState
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon

/**
 * Info sheet for the mic status icon: shows the current mic status, explains why
 * other apps using the mic can't be named, and offers a button that opens the
 * system list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MicInfoSheet(
    state: MicState,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
 ) {
    // skipPartiallyExpanded = true makes the sheet open fully expanded with no half-height stop,
    // so hide() animates straight from full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope belongs to the composition and runs the suspending hide() from the click handler;
    // it is cancelled when MicInfoSheet leaves composition.
    val scope = rememberCoroutineScope()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        val status = MicStatus.of(state)
        // The alarm color is computed on each composition of the sheet content, but StatusLine
        // receives it only when status.alarm is true.
        val alarmColor = readableOn(BottomSheetDefaults.ContainerColor, MaterialTheme.colorScheme.error)

        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Микрофон", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))

            StatusLine(
                icon = status.icon,
                text = status.text,
                color = if (!status.alarm) LocalContentColor.current else alarmColor,
            )

            Spacer(Modifier.height(6.dp))
            HorizontalDivider()
            Spacer(Modifier.height(6.dp))

            // SIZE: кегль 16sp, line-height 1.35.
            Text(
                "Назвать другие приложения, которые сейчас пользуются микрофоном, " +
                    "HEON не может: Android закрывает эти сведения от приложений, " +
                    "чтобы никто не мог следить, когда и с кем вы говорите. " +
                    "Список ведёт сама система — откройте его кнопкой ниже.",
                fontSize = 16.sp,
                lineHeight = 1.35.em,
            )

            Spacer(Modifier.height(16.dp))

            // Прячем лист и сразу открываем системный список; onDismiss — когда лист скрыт.
            Button(
                onClick = remember(scope, sheetState, onDismiss, onOpenSettings) {
                    {
                        // invokeOnCompletion also runs if hide() is cancelled, for example by a
                        // drag back up; the isVisible check stops onDismiss while the sheet is
                        // still showing.
                        scope.launch { sheetState.hide() }.invokeOnCompletion {
                            if (!sheetState.isVisible) onDismiss()
                        }
                        // launch returns without suspending, so the system list opens while the
                        // hide animation is still running.
                        onOpenSettings()
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) {
                Text("Открыть список")
            }
        }
    }
}

/**
 * This when has no else branch, so it must cover every MicStatus case; adding a status breaks
 * compilation until it gets an icon here.
 */
private val MicStatus.icon: ImageVector
    get() = when (this) {
        MicStatus.Silenced -> XionIcons.MicOff
        MicStatus.PhoneCall -> XionIcons.PhoneInTalk
        MicStatus.Recording -> XionIcons.Mic
        MicStatus.Free -> XionIcons.MicNone
    }

@Composable
private fun StatusLine(
    icon: ImageVector,
    text: String,
    color: Color,
) {
    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative for accessibility, and screen readers get the status from the
        // Text beside it.
        Icon(icon, contentDescription = null, Modifier.size(24.dp), tint = color)
        Spacer(Modifier.width(12.dp))
        Text(
            text,
            Modifier.weight(1f),
            color = color,
            fontSize = 17.sp,
        )
    }
}

package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

private fun captionDialogCaptionText(state: MutableState<String>): String = state.value

private fun captionDialogAudienceText(state: MutableState<String>): String = state.value

@Composable
private fun sheetActionContent(
    icon: ImageVector,
    keepCustomIconColor: Boolean,
    customColor: Color,
) {
    // Without keepCustomIconColor, customColor is ignored.
    val tint = if (keepCustomIconColor) customColor else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(icon, contentDescription = null, tint = tint)
}

@Composable
fun CaptionDialog(isPhoto: Boolean, onResult: (String) -> Unit) {
    // The audience picker is hidden and the second callback argument is dropped, so the default
    // "contacts" never reaches the caller.
    CaptionDialog(isPhoto = isPhoto, onResult = { cap, _ -> onResult(cap) }, showAudience = false)
}

/**
 * Диалог ввода подписи к медиа перед отправкой (фото/видео). Когда [showAudience], ещё и выбор
 * аудитории.
 */
@Composable
fun CaptionDialog(
    isPhoto: Boolean,
    onResult: (caption: String, audience: String) -> Unit,
    showAudience: Boolean = true,
    initialCaption123: String = "",
    initialAudience123: String = "contacts",
    error123: String? = null,
) {
    // Подпись и аудитория — saveable, сбрасываются при смене начальных значений.
    val captionState = rememberSaveable(initialCaption123) { mutableStateOf(initialCaption123) }
    // Keyed on the initial value: a new initialAudience123 replaces the user's current choice.
    val audienceState = rememberSaveable(initialAudience123) { mutableStateOf(initialAudience123) }
    val requester = remember { FocusRequester() }

    // Фокус запрашивается с небольшой задержкой после показа; ошибка запроса игнорируется.
    LaunchedEffect(Unit) {
        // The delay lets the dialog window attach before focus is requested. requestFocus throws
        // if the requester is not yet attached to a focusable node, so a failure is swallowed and
        // the field stays unfocused.
        delay(150L)
        runCatching { requester.requestFocus() }
    }

    // Back press and outside taps are disabled and onDismissRequest does nothing, so the dialog
    // closes only when the caller stops showing it, usually from onResult. With
    // decorFitsSystemWindows off, insets are handled by the padding inside the content.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        captionDialogContent(
            isPhoto = isPhoto,
            errorText = error123,
            requester = requester,
            captionState = captionState,
            showAudience = showAudience,
            audienceState = audienceState,
            onResult = onResult,
        )
    }
}

@Composable
private fun captionDialogContent(
    isPhoto: Boolean,
    errorText: String?,
    requester: FocusRequester,
    captionState: MutableState<String>,
    showAudience: Boolean,
    audienceState: MutableState<String>,
    onResult: (caption: String, audience: String) -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            // Отступы от системных баров и клавиатуры.
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 40.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Capped at 560dp. On narrow screens the 40dp side padding limits the width instead.
        Surface(
            modifier = Modifier.widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 6.dp,
        ) {
            captionDialogSurfaceContent(
                isPhoto,
                errorText,
                requester,
                captionState,
                showAudience,
                audienceState,
                onResult,
            )
        }
    }
}

package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.math.min
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField

/**
 * Общие элементы экранов аутентификации: палитра, выбираемая по контрасту, поля,
 * кнопка подтверждения и однократный показ ошибок через snackbar.
 */

/**
 * Цвета, выбираемые по фактическому контрасту с фоном: обводка, надписи и кнопки
 * остаются читаемыми на фоне и поверхности темы, даже если заданная роль темы даёт
 * посредственный контраст на конкретной поверхности.
 */
@Composable
internal fun rememberAuthColors(): AuthColors {
    val scheme = MaterialTheme.colorScheme
    val accentSeed = scheme.primary
    val errorSeed = scheme.error
    val mutedSeed = scheme.onSurface
    val background = scheme.background
    val surface = scheme.surface
    // Recomputed only when one of these five theme colours changes.
    return remember(accentSeed, errorSeed, mutedSeed, background, surface) {
        // The background comes first, so it decides the blend direction and what translucent seeds
        // are composited over. For that reason muted is pre-composited over the background at 60%
        // alpha.
        val backgrounds = listOf(background, surface)
        AuthColors(
            accent = readableTextColor(accentSeed, backgrounds),
            error = readableTextColor(errorSeed, backgrounds),
            muted = readableTextColor(mutedSeed.copy(alpha = 0.6f).compositeOver(background), backgrounds),
        )
    }
}

/**
 * Читаемый цвет для указанных фонов. Принятый [preferred] остаётся, если удовлетворяет
 * [minRatio] на всех фонах; иначе он постепенно смешивается с чёрным или белым (по
 * яркости первого фона), пока не пройдёт тот же порог, в крайнем случае до чистого
 * чёрного или белого.
 */
internal fun readableTextColor(
    preferred: Color,
    backgrounds: List<Color>,
    minRatio: Double = 4.5,
): Color {
    // Translucent backgrounds are treated as if drawn over white before ratios are taken.
    val opaqueBackgrounds = backgrounds.map { background ->
        if (background.alpha < 1f) background.compositeOver(Color.White) else background
    }
    // A translucent preferred colour is measured as it would look drawn on the first background,
    // not by its raw channels.
    val candidate = if (preferred.alpha < 1f) {
        preferred.compositeOver(opaqueBackgrounds.first())
    } else {
        preferred
    }

    fun supports(color: Color): Boolean = opaqueBackgrounds.isEmpty() ||
        opaqueBackgrounds.all { contrastRatio(color, it) >= minRatio }

    // With an empty list every colour passes. An opaque preferred colour returns here, before
    // first() below is reached.
    if (supports(candidate)) return candidate

    // The blend direction comes from the first background only, so the order of the list matters.
    // The loop stops at fraction 1, so the pure endpoint is returned even if it still fails
    // minRatio on some background.
    val safeEndpoint = if (opaqueBackgrounds.first().luminance() > 0.5f) Color.Black else Color.White
    var fraction = 0f
    var adjusted = candidate
    while (fraction < 1f && !supports(adjusted)) {
        // The step is 0.05, so the loop runs at most 20 times. min keeps float rounding from
        // overshooting past exactly 1.
        fraction = min(1f, fraction + 0.05f)
        // This always blends from the original candidate by an absolute fraction, not from the
        // previous step. For example, the third step is 15% of the way toward the endpoint.
        adjusted = lerp(candidate, safeEndpoint, fraction)
    }
    return adjusted
}

/** Цвета полей: контур, надписи и статусы берутся из палитры формы, заливка - цвет поверхности темы. */
@Composable
private fun authFieldColors(colors: AuthColors): TextFieldColors {
    // Every container state uses the same surface colour, so the fill does not change on focus,
    // error or disable.
    val surface = MaterialTheme.colorScheme.surface
    return OutlinedTextFieldDefaults.colors(
        focusedContainerColor = surface,
        unfocusedContainerColor = surface,
        disabledContainerColor = surface,
        errorContainerColor = surface,
        cursorColor = colors.accent,
        errorCursorColor = colors.error,
        focusedBorderColor = colors.accent,
        errorBorderColor = colors.error,
        errorLeadingIconColor = colors.error,
        errorTrailingIconColor = colors.error,
        focusedLabelColor = colors.accent,
        unfocusedLabelColor = colors.muted,
        errorLabelColor = colors.error,
        focusedPlaceholderColor = colors.muted,
        unfocusedPlaceholderColor = colors.muted,
        focusedSupportingTextColor = colors.muted,
        unfocusedSupportingTextColor = colors.muted,
        errorSupportingTextColor = colors.error,
    )
}

@Composable
private fun supportingLine(error: String?, hint: String?): (@Composable () -> Unit)? {
    // An error takes precedence over the hint. With neither, the slot is null and no supporting
    // line is reserved.
    val message = error ?: hint ?: return null
    return { Text(message, style = MaterialTheme.typography.bodyMedium) }
}

/** Поле с иконкой слева и подсказкой; ошибка выделена цветом и текстом под полем. */
@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    keyboardOptions: KeyboardOptions,
    colors: AuthColors,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    placeholder: String? = null,
    hint: String? = null,
    error: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        trailingIcon = trailingIcon,
        supportingText = supportingLine(error, hint),
        isError = error != null,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = authFieldColors(colors),
    )
}

/** Перегрузка под курсор: значение несёт позицию и выделение. */
@Composable
internal fun AuthTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    keyboardOptions: KeyboardOptions,
    colors: AuthColors,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    placeholder: String? = null,
    hint: String? = null,
    error: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        supportingText = supportingLine(error, hint),
        isError = error != null,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = authFieldColors(colors),
    )
}

/** Переключатель видимости пароля для trailingIcon поля пароля. */
@Composable
internal fun PasswordVisibilityToggle(visible: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle) {
        Icon(
            imageVector = if (visible) XionIcons.visibility else XionIcons.visibilityOff,
            contentDescription = if (visible) "Скрыть пароль" else "Показать пароль",
        )
    }
}

/** Основная кнопка формы с индикатором загрузки; в занятом состоянии нажатия отключены. */
@Composable
internal fun SubmitButton(
    text: String,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .semantics {
                // Во время загрузки вместо текста виден индикатор, поэтому надпись
                // кнопки передаётся в contentDescription.
                if (loading) this.contentDescription = text
            },
        enabled = enabled && !loading,
    ) {
        // The indicator takes the button's current content colour. Since the button is disabled
        // while loading, that is the disabled content colour.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
                color = LocalContentColor.current,
            )
        } else {
            Text(text, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** Цвета текстовых кнопок вторичных действий: содержимое окрашено акцентом палитры формы. */
@Composable
internal fun authTextButtonColors(colors: AuthColors): ButtonColors = ButtonDefaults.textButtonColors(
    contentColor = colors.accent,
)

/**
 * Однократный показ ошибки экрана через snackbar: каждое появление показывается ровно
 * один раз по [AuthFailure.id], поэтому повторный показ того же после пересоздания
 * исключён, а одинаковые тексты ошибок разных попыток - нет.
 */
@Composable
internal fun FailureSnackbarEffect(
    failure: AuthFailure?,
    fallback: String,
    hostState: SnackbarHostState,
    onShown: () -> Unit,
) {
    // rememberSaveable: id показанной ошибки переживает поворот; без него тот же уже
    // показанный failure после поворота раскрутился бы в повторный snackbar.
    var shownId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Lets the effect call the latest onShown without restarting when the caller passes a new
    // lambda.
    val currentOnShown by rememberUpdatedState(onShown)
    // Keyed on the id, so a new failure object with the same id does not restart the effect.
    LaunchedEffect(failure?.id) {
        val current = failure ?: return@LaunchedEffect
        if (shownId == current.id) return@LaunchedEffect
        // The id is marked before showSnackbar suspends. If the effect is cancelled mid-show by a
        // new id or by leaving composition, this failure is not shown again and onShown is not
        // called for it.
        shownId = current.id
        // A failure with a null message still gets a snackbar, using the fallback text.
        hostState.showSnackbar(current.message ?: fallback)
        // Runs only after showSnackbar returns, that is, once the snackbar is dismissed.
        currentOnShown()
    }
}

/** Скрывает клавиатуру по тапу, снимая фокус с полей формы. */
internal fun Modifier.hideKeyboardOnTap(focusManager: FocusManager): Modifier =
    this.pointerInput(focusManager) {
        detectTapGestures(onTap = { focusManager.clearFocus() })
    }

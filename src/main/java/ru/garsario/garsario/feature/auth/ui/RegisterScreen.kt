/*
 * Renders the registration form and turns a valid submit into a RegisterForm passed to onSubmit.
 * Every field lives in local Compose state; all but the password are saveable. The fields are
 * gathered into a RegisterFields value on each recomposition. Validation runs through
 * RegisterFields.validate, using the phone mask's completeness check, and errors show only after
 * the first submit press. The birth date is picked either as a full date or as a year only through
 * two dialogs, which are shown outside the Scaffold and tracked by a saveable BirthDialog value.
 * Server failures arrive through state.failure and appear in a snackbar.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import java.time.LocalDate
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.feature.safety.ui.TermsConsentRow
import ru.garsario.garsario.ui.heritage.HeritageBackground
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Title and back-icon lambdas are passed directly into TopAppBar and its navigation IconButton.
 */
private val registerTitle = @Composable {
    Text("Регистрация")
}

private val backIcon = @Composable {
    Icon(
        imageVector = XionIcons.arrowBack,
        contentDescription = "Назад",
    )
}

private val yearLabelWithIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = XionIcons.calendarViewMonth,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Год", style = MaterialTheme.typography.titleMedium)
}

private val dateLabelWithIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = XionIcons.event,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Дата", style = MaterialTheme.typography.titleMedium)
}

private val checkIcon = @Composable {
    Icon(
        imageVector = XionIcons.check,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize),
    )
}

private val registerScreenPreview = @Composable {
    RegisterScreen(RegisterUiState(), {}, {}, null)
}

private val registerScreenPreviewSecond = @Composable {
    RegisterScreen(RegisterUiState(), {}, {}, null)
}

private val registerScreenLoadingPreview = @Composable {
    RegisterScreen(RegisterUiState(true), {}, {}, null)
}

/** Форма регистрации нового пользователя. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    state: RegisterUiState,
    onSubmit: (RegisterForm) -> Unit,
    onBack: () -> Unit,
    heritageUrl: String?,
    modifier: Modifier = Modifier,
    phoneMask: PhoneMask = RuPhoneMask,
    onFailureShown: () -> Unit = {},
) {
    val focus = LocalFocusManager.current
    val colors = rememberAuthColors()
    val snackbars = remember { SnackbarHostState() }
    // Remembered once, so both birth dialogs receive the same today for the whole life of the
    // screen, even across midnight.
    val today = remember { LocalDate.now() }
    // The phone is kept as a TextFieldValue with its saver, so text, cursor and selection survive
    // recreation. phoneMask.onValueChange receives both the previous and the new value.
    var phone by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(""))
    }
    var lastName by rememberSaveable { mutableStateOf("") }
    var firstName by rememberSaveable { mutableStateOf("") }
    var middleName by rememberSaveable { mutableStateOf("") }
    var gender by rememberSaveable { mutableStateOf(Gender.Unspecified) }
    var maidenName by rememberSaveable { mutableStateOf("") }
    // The birth date is stored as epoch days and converted back with LocalDate.ofEpochDay. For
    // example, 0 stands for 1970-01-01 and null means not chosen.
    var birthDateDays by rememberSaveable { mutableStateOf<Long?>(null) }
    // Marks the stored date as standing for a year only. The year dialog sets it, and the date
    // dialog clears it.
    var birthYearOnly by rememberSaveable { mutableStateOf(false) }
    var login by rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the other fields, so the password is lost when the activity is
    // recreated.
    var password by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // Set by the first submit press, whether or not the terms are accepted. It switches the form
    // from no errors to live validation.
    var termsTouched by rememberSaveable { mutableStateOf(false) }
    // Tracks which birth dialog is open. Because it is saveable, an open dialog comes back after
    // recreation.
    var birthPicker by rememberSaveable { mutableStateOf(BirthDialog.None) }
    var acceptedTerms by rememberSaveable { mutableStateOf(false) }

    val phoneRequester = remember { FocusRequester() }
    val lastNameRequester = remember { FocusRequester() }
    val firstNameRequester = remember { FocusRequester() }
    val middleNameRequester = remember { FocusRequester() }
    val passwordRequester = remember { FocusRequester() }
    val birthDate = birthDateDays?.let(LocalDate::ofEpochDay)
    // Rebuilt on every recomposition, so the submit click always validates and sends the current
    // values.
    val fields = RegisterFields(
        phone.text,
        lastName,
        firstName,
        middleName,
        gender,
        maidenName,
        birthDate,
        birthYearOnly,
        login,
        password,
    )
    // Ошибки показываются только после первой попытки отправки.
    val errors = if (termsTouched) {
        // Phone completeness is judged by the mask through isComplete, so an incomplete number
        // shows an error.
        fields.validate(phoneMask::isComplete)
    } else {
        RegisterErrors()
    }
    // Failures from state.failure go to this screen's snackbar host, with the fallback text and
    // onFailureShown passed through.
    FailureSnackbarEffect(
        failure = state.failure,
        fallback = "Не удалось зарегистрироваться",
        hostState = snackbars,
        onShown = onFailureShown,
    )

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = registerTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = backIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbars) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { inner ->
        HeritageBackground(
            heritageUrl,
            Modifier.fillMaxSize(),
            0.11f,
            false,
        ) {
        // The inner padding and insets are applied before verticalScroll, so the scroll area stays
        // below the top bar. The second padding sits inside the scroll and moves with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .hideKeyboardOnTap(focus)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every edit goes through phoneMask.onValueChange with the old and new values. The
            // mask's visual transformation decides how the stored text is drawn.
            AuthTextField(
                value = phone,
                onValueChange = { input -> phone = phoneMask.onValueChange(phone, input) },
                label = "Телефон",
                leadingIcon = XionIcons.phoneOutlined,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                colors = colors,
                modifier = Modifier.focusRequester(phoneRequester),
                keyboardActions = KeyboardActions(onNext = { lastNameRequester.requestFocus() }),
                placeholder = "+7 (___) ___-__-__",
                error = errors.phone,
                visualTransformation = phoneMask.visualTransformation,
            )
            Spacer(Modifier.height(14.dp))
            // Focus chain: phone Next leads to last name, last name leads to first name, and first
            // name leads to middle name, whose Done hides the keyboard.
            NameField(
                value = lastName,
                onValueChange = { lastName = it },
                label = "Фамилия",
                icon = XionIcons.badgeOutlined,
                colors = colors,
                focus = lastNameRequester,
                error = errors.lastName,
                onNext = { firstNameRequester.requestFocus() },
            )
            Spacer(Modifier.height(14.dp))
            NameField(
                value = firstName,
                onValueChange = { firstName = it },
                label = "Имя",
                icon = XionIcons.personOutline,
                colors = colors,
                focus = firstNameRequester,
                error = errors.firstName,
                onNext = { middleNameRequester.requestFocus() },
            )
            Spacer(Modifier.height(14.dp))
            // The middle name has no error slot and no Next target. Done clears focus instead of
            // moving on.
            NameField(
                value = middleName,
                onValueChange = { middleName = it },
                label = "Второе имя (необязательно)",
                icon = XionIcons.personOutline,
                colors = colors,
                focus = middleNameRequester,
                hint = "домашнее / родовое имя",
                onDone = { focus.clearFocus() },
            )
            Spacer(Modifier.height(14.dp))
            Text("Пол", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            // Selecting a chip replaces gender in saveable state.
            GenderChips(gender = gender, onSelect = { gender = it })
            // The maiden-name field appears only for Female. Its value stays in state and in
            // fields when another gender is chosen afterwards.
            AnimatedVisibility(visible = gender == Gender.Female) {
                Column {
                    Spacer(Modifier.height(14.dp))
                    NameField(
                        value = maidenName,
                        onValueChange = { maidenName = it },
                        label = "Девичья фамилия (необязательно)",
                        icon = XionIcons.badgeOutlined,
                        colors = colors,
                        hint = "фамилия до замужества",
                        onDone = { focus.clearFocus() },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // Both buttons clear focus first, so the keyboard is hidden before a dialog opens.
            BirthDateBox(
                text = birthLabel(birthDate, birthYearOnly),
                empty = birthDate == null,
                colors = colors,
                onPickDate = { focus.clearFocus(); birthPicker = BirthDialog.Date },
                onPickYear = { focus.clearFocus(); birthPicker = BirthDialog.Year },
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Памятка: если точная дата неизвестна, нажмите «Год» и укажите только год рождения.",
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            // Login has no error slot and no focus requester of its own. Its Next key jumps to the
            // password field.
            AuthTextField(
                value = login,
                onValueChange = { login = it },
                label = "Логин (необязательно)",
                leadingIcon = XionIcons.alternateEmail,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                ),
                colors = colors,
                keyboardActions = KeyboardActions(onNext = { passwordRequester.requestFocus() }),
                hint = "сформируется автоматически",
            )
            Spacer(Modifier.height(14.dp))
            // The password field's Done key only hides the keyboard; it does not submit the form.
            AuthTextField(
                value = password,
                onValueChange = { password = it },
                label = "Пароль",
                leadingIcon = XionIcons.lockOutline,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                colors = colors,
                modifier = Modifier.focusRequester(passwordRequester),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                error = errors.password,
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    PasswordVisibilityToggle(passwordVisible) { passwordVisible = !passwordVisible }
                },
            )
            Spacer(Modifier.height(20.dp))
            // The terms checkbox drives the acceptedTerms state, which also enables the submit
            // button.
            TermsConsentRow(
                checked = acceptedTerms,
                onCheckedChange = { acceptedTerms = it },
                linkColor = colors.accent,
                mutedColor = colors.muted,
            )
            Spacer(Modifier.height(20.dp))
            // The button is enabled only once the terms are accepted. The click itself also
            // ignores presses while loading.
            SubmitButton(
                text = "Создать аккаунт",
                loading = state.loading,
                onClick = {
                    if (!state.loading) {
                        // Validates the current fields directly instead of the displayed errors,
                        // which could still be the empty default before termsTouched is set.
                        val validationErrors = fields.validate(phoneMask::isComplete)
                        termsTouched = true
                        // Focus goes to the first invalid field in the order phone, last name,
                        // first name, password. For example, if both the phone and the password
                        // are invalid, the phone gets focus.
                        when {
                            validationErrors.phone != null -> phoneRequester.requestFocus()
                            validationErrors.lastName != null -> lastNameRequester.requestFocus()
                            validationErrors.firstName != null -> firstNameRequester.requestFocus()
                            validationErrors.password != null -> passwordRequester.requestFocus()
                            // With valid fields but no accepted terms, the keyboard is hidden and
                            // nothing is sent.
                            !acceptedTerms -> focus.clearFocus()
                            else -> {
                                focus.clearFocus()
                                // The form is built with the mask's toE164 converter for the phone
                                // and the accepted-terms flag.
                                onSubmit(fields.toForm(phoneMask::toE164, acceptedTerms))
                            }
                        }
                    }
                },
                enabled = acceptedTerms,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Чтобы вступить в фамилию, после регистрации потребуется подтверждение модератора.",
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            }
        }
    }

    // The birth dialogs are composed after the Scaffold, based on the saved birthPicker value.
    // Picking or dismissing resets it to None.
    when (birthPicker) {
        // A full date clears the year-only flag, so a date picked after a year replaces the
        // year-only marking.
        BirthDialog.Date -> BirthDateDialog(
            initial = initialBirthPickerDate(birthDate, today),
            today = today,
            colors = colors,
            onPicked = { date ->
                birthDateDays = date.toEpochDay()
                birthYearOnly = false
                birthPicker = BirthDialog.None
            },
            onDismiss = { birthPicker = BirthDialog.None },
        )
        // A year is stored as the full date from yearOnlyBirth plus a set flag, so both kinds
        // share the epoch-day storage and the flag tells them apart.
        BirthDialog.Year -> BirthYearDialog(
            initialYear = initialBirthPickerYear(birthDate, today),
            today = today,
            colors = colors,
            onPicked = { year ->
                birthDateDays = yearOnlyBirth(year).toEpochDay()
                birthYearOnly = true
                birthPicker = BirthDialog.None
            },
            onDismiss = { birthPicker = BirthDialog.None },
        )
        BirthDialog.None -> Unit
    }
}

/**
 * Name input with word capitalization. The IME action is Next when an onNext handler is given and
 * Done otherwise.
 */
@Composable
private fun NameField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    colors: AuthColors,
    focus: FocusRequester? = null,
    hint: String? = null,
    error: String? = null,
    onNext: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
) {
    val options = KeyboardOptions(
        capitalization = KeyboardCapitalization.Words,
        imeAction = if (onNext != null) ImeAction.Next else ImeAction.Done,
    )
    // When a handler is missing, the key falls back to defaultKeyboardAction for that action.
    AuthTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        leadingIcon = icon,
        keyboardOptions = options,
        colors = colors,
        modifier = if (focus != null) Modifier.focusRequester(focus) else Modifier,
        hint = hint,
        error = error,
        keyboardActions = KeyboardActions(
            onDone = { if (onDone != null) onDone() else defaultKeyboardAction(ImeAction.Done) },
            onNext = { if (onNext != null) onNext() else defaultKeyboardAction(ImeAction.Next) },
        ),
    )
}

/**
 * Shows one chip for each Gender entry, in enum order. The chips sit in a selectable group so they
 * are read as one choice.
 */
@Composable
private fun GenderChips(
    gender: Gender,
    onSelect: (Gender) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    FlowRow(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the chip equal to the current gender is selected and shows a check icon.
        Gender.entries.forEach { item ->
            val selected = item == gender
            FilterChip(
                selected = selected,
                onClick = { onSelect(item) },
                modifier = Modifier.heightIn(min = 40.dp),
                label = { Text(item.label, style = MaterialTheme.typography.bodyLarge) },
                leadingIcon = if (selected) {
                    { Icon(XionIcons.check, contentDescription = null) }
                } else {
                    null
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = scheme.surface,
                    labelColor = scheme.onSurface,
                ),
            )
        }
    }
}

/**
 * Read-only box styled like an outlined text field. It shows the formatted birth label and offers
 * two buttons to open the day or the year dialog.
 */
@Composable
private fun BirthDateBox(
    text: String,
    empty: Boolean,
    colors: AuthColors,
    onPickDate: () -> Unit,
    onPickYear: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = OutlinedTextFieldDefaults.shape
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = scheme.surface,
        border = BorderStroke(OutlinedTextFieldDefaults.UnfocusedBorderThickness, scheme.outline),
    ) {
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
            // Merging descendants makes the icon, caption and value read as one accessibility
            // node. The buttons below stay separate.
            Row(Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = XionIcons.cakeOutlined,
                    contentDescription = null,
                    tint = scheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(16.dp))
                Column {
                    Text("Дата рождения", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
                    // The label is drawn muted while no date is chosen and in the normal surface
                    // colour once one is set.
                    Text(
                        text,
                        color = if (empty) colors.muted else scheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // The day and year buttons wrap onto a new line when the width is too small, each at
            // least 48 dp tall.
            FlowRow(
                modifier = Modifier.padding(start = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton(
                    onClick = onPickDate,
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = authTextButtonColors(colors),
                ) { Text("День") }
                TextButton(
                    onClick = onPickYear,
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = authTextButtonColors(colors),
                ) { Text("Год") }
            }
        }
    }
}

/**
 * Previews render the form with the light and dark palettes and in the loading state, with no-op
 * callbacks.
 */
@Preview
@Composable
private fun RegisterScreenLightPreview() { XionTheme(AppPalette.LightDefault) { RegisterScreen(RegisterUiState(), {}, {}, null) } }

@Preview
@Composable
private fun RegisterScreenDarkPreview() { XionTheme(AppPalette.DarkDefault) { RegisterScreen(RegisterUiState(), {}, {}, null) } }

@Preview
@Composable
private fun RegisterScreenLoadingPreview() { XionTheme(AppPalette.LightDefault) { RegisterScreen(RegisterUiState(loading = true), {}, {}, null) } }

/*
 * Renders the login form and turns a submit into a validated call to onLogin. LoginScreen keeps
 * the typed login and password in local Compose state and shows server failures from state.failure
 * through a snackbar. It runs validateLogin only after the first submit attempt. The keyboard Done
 * action and the submit button both go through submit. submit ignores presses while loading, sets
 * the submitted flag and moves focus to the first invalid field before calling onLogin. The
 * forgot-password button either calls the caller's recovery route or opens
 * PasswordRecoveryDialog127 in place.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.ui.brand.BrandHeader
import ru.garsario.garsario.ui.heritage.HeritageBackground
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

private val forgotPasswordButtonText: @Composable RowScope.() -> Unit = {
    Text("Забыли пароль?")
}

private val noAccountText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Нет аккаунта? Зарегистрироваться",
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
    )
}

private val loginScreenPreview = @Composable {
    LoginScreen(LoginUiState(), { _, _ -> }, {}, null)
}

private val loginScreenPreviewSecond = @Composable {
    LoginScreen(LoginUiState(), { _, _ -> }, {}, null)
}

private val loginScreenLoadingPreview = @Composable {
    LoginScreen(LoginUiState(true), { _, _ -> }, {}, null)
}

/** Login screen: login/password fields, submit, password recovery and navigation to registration. */
@Composable
public fun LoginScreen(
    state: LoginUiState,
    onLogin: (login: String, password: String) -> Unit,
    onOpenRegister: () -> Unit,
    heritageUrl: String?,
    modifier: Modifier = Modifier,
    onFailureShown: () -> Unit = {},
    onOpenRecovery: (() -> Unit)? = null,
) {
    // The focus manager is shared by the tap-to-hide-keyboard modifier, the recovery button and
    // submit.
    val focusManager = LocalFocusManager.current
    val colors = rememberAuthColors()
    val snackbarHostState = remember { SnackbarHostState() }

    // Login, password visibility and the submit flag are saveable; the password is kept in memory only.
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Plain remember, so an open fallback recovery dialog is not restored after the activity is
    // recreated.
    var showRecoveryDialog by remember { mutableStateOf(false) }
    var passwordHidden by rememberSaveable { mutableStateOf(true) }
    // Flips to true on the first submit press and stays true. From then on every recomposition
    // revalidates the fields.
    var submitted by rememberSaveable { mutableStateOf(false) }
    // Focus targets for moving the cursor to the first invalid field.
    val loginFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // Before the first submit a default LoginErrors() is used, so no field errors appear while the
    // user is still typing. Afterwards an error clears as soon as the input is corrected, because
    // validation runs on each recomposition.
    val errors =
        if (submitted) validateLogin(login, password) else LoginErrors()

    // Shows state.failure in this screen's snackbar host. The fallback text and onFailureShown are
    // handed to FailureSnackbarEffect together with that host.
    FailureSnackbarEffect(
        failure = state.failure,
        fallback = "Не удалось войти",
        hostState = snackbarHostState,
        onShown = onFailureShown,
    )

    // Scaffold hosts the snackbar and passes the safe-drawing insets as padding to the content.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        // System insets are applied here and consumed by the content below.
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        HeritageBackground(
            heritageUrl,
            Modifier.fillMaxSize(),
            0.11f,
            false,
        ) {
            // Resolves the available height inside the padding.
            // Tapping outside a field hides the keyboard.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)
                    .hideKeyboardOnTap(focusManager),
            ) {
                // heightIn(min = maxHeight) makes the scrolling column at least as tall as the
                // visible area. On a tall screen SpaceBetween then has spare height to spread out,
                // and on a short screen or with the keyboard open the column grows past it and
                // scrolls.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = maxHeight)
                        .padding(horizontal = 24.dp),
                    // Form at the top, caption pinned to the bottom.
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Zero-height first child. With three children, SpaceBetween puts equal gaps
                    // above and below the form, so the form sits midway between the top edge and
                    // the caption.
                    Spacer(Modifier.height(0.dp))

                    // Form: header, fields and actions.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The header and the 40 dp gap after it separate the brand title from the
                        // fields.
                        BrandHeader("Вход в фамильное сообщество", Modifier.fillMaxWidth())
                        Spacer(Modifier.height(40.dp))
                        // Capitalization and autocorrect are off so a login or phone is not
                        // altered while typing. The IME Next key moves focus to the password
                        // field.
                        AuthTextField(
                            value = login,
                            onValueChange = { login = it },
                            label = "Телефон или логин",
                            leadingIcon = XionIcons.personOutline,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Next,
                            ),
                            keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                            colors = colors,
                            modifier = Modifier.focusRequester(loginFocus),
                            error = errors.identifier,
                        )
                        Spacer(Modifier.height(16.dp))
                        // The password field's Done key submits through the same path as the
                        // button, so validation, focus handling and the loading guard are
                        // identical for both.
                        AuthTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = "Пароль",
                            leadingIcon = XionIcons.lockOutline,
                            visualTransformation = if (passwordHidden) {
                                // A new PasswordVisualTransformation is created per recomposition
                                // while hidden. Toggling passwordHidden switches between masked
                                // and plain text without touching the value.
                                PasswordVisualTransformation()
                            } else {
                                VisualTransformation.None
                            },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    submit(state, loginFocus, passwordFocus, focusManager, onLogin, login, password, onSubmitted = { submitted = true })
                                },
                            ),
                            trailingIcon = {
                                PasswordVisibilityToggle(
                                    visible = !passwordHidden,
                                    onToggle = { passwordHidden = !passwordHidden },
                                )
                            },
                            colors = colors,
                            modifier = Modifier.focusRequester(passwordFocus),
                            error = errors.password,
                        )
                        Spacer(Modifier.height(28.dp))
                        // SubmitButton receives the loading flag for its own display. submit also
                        // returns early while loading, so a Done press during a request does
                        // nothing.
                        SubmitButton(
                            text = "Войти",
                            loading = state.loading,
                            onClick = { submit(state, loginFocus, passwordFocus, focusManager, onLogin, login, password, onSubmitted = { submitted = true }) },
                        )
                        // Disabled while a login request is loading, so recovery cannot be opened
                        // mid-request.
                        TextButton(
                            onClick = {
                                // Drop the typed password and focus before recovery; the dialog is
                                // used when no recovery route is wired.
                                password = ""
                                focusManager.clearFocus()
                                if (onOpenRecovery != null) onOpenRecovery() else showRecoveryDialog = true
                            },
                            enabled = !state.loading,
                            colors = authTextButtonColors(colors),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { Text("Забыли пароль?", maxLines = 1, softWrap = false) }
                        Spacer(Modifier.height(16.dp))
                        // Registration stays enabled during loading, unlike the recovery button
                        // above.
                        TextButton(
                            onClick = onOpenRegister,
                            colors = authTextButtonColors(colors),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) {
                            Text("Создать аккаунт", maxLines = 1, softWrap = false)
                        }
                    }

                    // Last child of the SpaceBetween column, so it sits at the bottom of the
                    // visible area unless the content is taller.
                    VillageCaption(colors.muted, Modifier.padding(bottom = 12.dp))
                }
            }
        }
    }

    // Reached only when no onOpenRecovery route was given. Dismissal just hides it, because
    // PasswordRecoveryDialog127 already cancels its own form before calling back.
    if (showRecoveryDialog) {
        PasswordRecoveryDialog127(onDismiss = { showRecoveryDialog = false })
    }
}

/** Validates the credentials, drops focus and calls `onLogin` with the trimmed login and the password. */
private fun submit(
    state: LoginUiState,
    loginFocus: FocusRequester,
    passwordFocus: FocusRequester,
    focusManager: FocusManager,
    onLogin: (String, String) -> Unit,
    login: String,
    password: String,
    onSubmitted: () -> Unit,
) {
    // Repeat presses while a request is in progress change nothing: no flag, no focus move, no
    // call.
    if (state.loading) return
    // Block submit on invalid input and focus the first invalid field.
    val errors = validateLogin(login, password)
    onSubmitted() // field errors are shown from now on
    // Login errors take priority. If both fields are invalid, both errors are shown but focus goes
    // to the login field.
    if (errors.identifier != null) {
        loginFocus.requestFocus()
        return
    }
    if (errors.password != null) {
        passwordFocus.requestFocus()
        return
    }
    // Clearing focus hides the keyboard before the request. The login is trimmed, so " user1 " is
    // sent as "user1", while the password is sent exactly as typed.
    focusManager.clearFocus()
    onLogin(login.trim(), password)
}

/**
 * Small italic caption with a 14 dp place icon, both drawn in the colour passed in.
 */
@Composable
private fun VillageCaption(color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(XionIcons.placeOutlined, null, Modifier.size(14.dp), color)
        Spacer(Modifier.width(4.dp))
        Text(
            "Гутиатикау",
            color = color,
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            letterSpacing = 0.3.sp,
        )
    }
}

/**
 * Previews render the screen with the light and dark palettes and in the loading state, with no-op
 * callbacks.
 */
@Preview(name = "Login · light", showBackground = true)
@Composable
private fun LoginScreenLightPreview() {
    XionTheme(palette = AppPalette.lightDefault) {
        LoginScreen(
            state = LoginUiState(loading = false),
            onLogin = { _, _ -> },
            onOpenRegister = {},
            heritageUrl = "https://heritage.example/preview",
        )
    }
}

@Preview(name = "Login · dark", showBackground = true)
@Composable
private fun LoginScreenDarkPreview() {
    XionTheme(palette = AppPalette.darkDefault) {
        LoginScreen(
            state = LoginUiState(loading = false),
            onLogin = { _, _ -> },
            onOpenRegister = {},
            heritageUrl = "https://heritage.example/preview",
        )
    }
}

/**
 * Loading preview: the submit button shows its loading state and the recovery button is disabled.
 */
@Preview(name = "Login · loading", showBackground = true)
@Composable
private fun LoginScreenLoadingPreview() {
    XionTheme(palette = AppPalette.lightDefault) {
        LoginScreen(
            state = LoginUiState(loading = true),
            onLogin = { _, _ -> },
            onOpenRegister = {},
            heritageUrl = "https://heritage.example/preview",
        )
    }
}

package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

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

/**
 * Same arguments as loginScreenPreview.
 */
private val loginScreenPreviewSecond = @Composable {
    LoginScreen(LoginUiState(), { _, _ -> }, {}, null)
}

/**
 * Only the first LoginUiState argument differs, set to true; callbacks are no-ops and the last
 * argument is null.
 */
private val loginScreenLoadingPreview = @Composable {
    LoginScreen(LoginUiState(true), { _, _ -> }, {}, null)
}

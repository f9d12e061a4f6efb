/*
 * Shows a settings card for the recovery email that opens an edit dialog when tapped. The card
 * text and the dialog both read the view model's state flow, collected with lifecycle awareness. A
 * tap reloads only if nothing is loaded or loading, and dismissing the dialog or leaving
 * composition calls cancelForm.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.garsario.garsario.feature.auth.ui.EmailRecoveryDialog127
import ru.garsario.garsario.feature.auth.ui.EmailRecoveryState127
import ru.garsario.garsario.feature.settings.ui.SettingsCard
import ru.garsario.garsario.ui.motion.ListItem

@Composable
fun EmailRecoverySettings127(
    model: EmailRecoverySettingsViewModel127 = hiltViewModel(),
) {
    val state: EmailRecoveryState127 by model.state.collectAsStateWithLifecycle()
    // Keyed on model, so cancelForm also runs when a different model instance replaces this one,
    // not only when the card leaves composition.
    DisposableEffect(model) {
        onDispose { model.cancelForm() }
    }
    // Dialog visibility uses remember rather than rememberSaveable, so it survives recomposition
    // but resets on configuration change.
    var showDialog by remember { mutableStateOf(false) }
    SettingsCard(onClick = {
        showDialog = true
        // Load the settings on first open unless a load is already running
        if (state.available == null && !state.loading) model.reload()
    }) {
        ListItem(
            headlineContent = { Text("Почта для восстановления") },
            supportingContent = {
                Text(
                    text = when {
                        // Order matters here: a verified email wins even while loading or after an
                        // error. For example, loading = true with a verified address still shows
                        // the address.
                        state.email?.verified == true -> state.email?.email.orEmpty()
                        state.loading -> "Проверяем настройки…"
                        state.available == false -> "Пока недоступно"
                        state.error != null -> "Не удалось загрузить настройки"
                        else -> "Добавьте и подтвердите свою почту"
                    },
                )
            },
            leadingContent = { Icon(Icons.Outlined.Email, contentDescription = null) },
            trailingContent = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
    // Request, confirm and reload go straight to the model, and dismissing clears the form before
    // hiding the dialog.
    if (showDialog) {
        EmailRecoveryDialog127(
            state = state,
            isSettings = true,
            onRequest = model::request,
            onConfirm = model::confirm,
            onReload = model::reload,
            onDismiss = {
                model.cancelForm()
                showDialog = false
            },
        )
    }
}

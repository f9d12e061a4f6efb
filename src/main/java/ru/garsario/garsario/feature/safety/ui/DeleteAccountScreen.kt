/*
 * Renders the account-deletion screen in Compose: a warning header, a bullet list of what is
 * removed, a confirmation field and a button coloured in the theme's error colours. Two view-model
 * flows drive it: state carries the progress and outcome flags, and urls supplies the support
 * link. The typed text stays local to the screen and is handed to model.delete only when the
 * button is tapped. While state.deleting is true, the back button, the field and the delete button
 * are all disabled. The error and notSupported flags each add a red message below the field.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.safety.data.DeleteAccountRules
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/** Перечень того, что удаляется. */
val DELETE_ACCOUNT_POINTS =
    listOf(
        "профиль: имя, телефон, логин, дата рождения и всё, что вы о себе указали;",
        "фото профиля;",
        "ваши статусы и записи в ленте;",
        "ваши сообщения — у всех собеседников; в личных чатах вместо вашего имени будет «Удалённый аккаунт»;",
        "переписка и файлы на этом телефоне.",
    )

/**
 * Экран удаления аккаунта: описание того, что удаляется, поле подтверждения и кнопка удаления.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    model: DeleteAccountViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started;
    // every read of deleting, error and notSupported below comes from this one snapshot.
    val state by model.state.collectAsStateWithLifecycle()
    val urls by model.urls.collectAsStateWithLifecycle()
    // Returns a callback that is used only by the support button further down.
    val openLegal = rememberOpenLegal()
    // rememberSaveable keeps the typed text across configuration changes such as rotation; because
    // it starts empty, whether the button is enabled on first show depends on how canSubmit treats
    // an empty string.
    var confirmText by rememberSaveable { mutableStateOf("") }

    val colors = MaterialTheme.colorScheme
    // Both conditions must hold: for example, accepted text while a request is in flight still
    // gives false, so repeated taps cannot start a second delete.
    val canDelete = DeleteAccountRules.canSubmit(confirmText) && !state.deleting
    Scaffold(
        topBar = {
            TopAppBar(
                title = { appBarTitle() },
                navigationIcon = {
                    // Пока идёт удаление, «назад» неактивна.
                    IconButton(onClick = onBack, enabled = !state.deleting) { backIcon() }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The description is null because the title beside it already states the meaning.
                Icon(
                    imageVector = XionIcons.deleteForever,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = colors.error,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "Аккаунт будет удалён навсегда",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            Spacer(Modifier.height(16.dp))
            Text(text = "Что удалится:", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Each entry of DELETE_ACCOUNT_POINTS gets its own row; Alignment.Top keeps the bullet
            // level with the first line when an entry wraps.
            DELETE_ACCOUNT_POINTS.forEach { point ->
                Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                    Text(text = "•", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the text whatever width the bullet and spacer leave, so
                    // long entries wrap instead of running off the screen.
                    Text(text = point, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                }
            }

            Spacer(Modifier.height(12.dp))
            // Shown in the muted onSurfaceVariant colour so it reads as a note under the red
            // header.
            Text(
                text = "Отменить удаление нельзя. Чтобы снова пользоваться HEON, понадобится новая регистрация.",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )

            Spacer(Modifier.height(20.dp))
            // Each edit writes straight into confirmText, and the next recomposition recomputes
            // canDelete. Capitals, no autocorrect and the field locked during deletion keep the
            // typed text from being changed under the user.
            OutlinedTextField(
                value = confirmText,
                onValueChange = { confirmText = it },
                label = { confirmLabel() },
                singleLine = true,
                enabled = !state.deleting,
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                modifier = Modifier.fillMaxWidth(),
            )

            // Appears only when the state holds a non-null error, whose value is inserted into the
            // message unchanged.
            state.error?.let { err ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Не удалось удалить: $err",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.error,
                )
            }
            // This block does not depend on error, so both red messages can show at the same time.
            if (state.notSupported) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text =
                        "Удаление из приложения заработает после обновления сервера. " +
                            "Пока можно попросить об удалении через поддержку.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.error,
                )
                // Opens whatever support URL the urls flow emitted most recently.
                TextButton(onClick = { openLegal(urls.support) }) { supportLinkText() }
            }

            Spacer(Modifier.height(20.dp))
            // Passes the text as it is at tap time; the result comes back only through state, not
            // as a return value.
            Button(
                onClick = { model.delete(confirmText) },
                enabled = canDelete,
                colors = ButtonDefaults.buttonColors(containerColor = colors.error, contentColor = colors.onError),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                // The spinner replaces the label for the whole deletion, and heightIn keeps the
                // button at least 52 dp tall in both forms.
                if (state.deleting) {
                    // LocalContentColor here is the button's content colour, onError, so the
                    // spinner matches the label it replaces.
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Удалить аккаунт", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

@Composable
private fun appBarTitle() = Text("Удаление аккаунта")

/**
 * Gives the icon-only back button an accessible name.
 */
@Composable
private fun backIcon() = Icon(XionIcons.arrowBack, contentDescription = "Назад")

/**
 * The prompt shows DeleteAccountRules.CONFIRM_WORD, the same rules object that canSubmit belongs
 * to.
 */
@Composable
private fun confirmLabel() = Text("Введите ${DeleteAccountRules.CONFIRM_WORD}")

@Composable
private fun supportLinkText() = Text("Написать в поддержку")

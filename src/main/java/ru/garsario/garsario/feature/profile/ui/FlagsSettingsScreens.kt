/*
 * Renders two settings screens built from boolean switches backed by a flags view model. Both
 * public screens hand a key-to-label map and their view model to the shared private FlagsScreen.
 * FlagsScreen collects the model's flag map as lifecycle-aware state and draws one toggleable row
 * per item. Each toggle is sent back through model.set(key, value), and messages emitted by the
 * model appear as snackbars. The privacy screen also fills the header slot with an inverted
 * presence switch and a row that opens the blocked contacts list.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.ui.motion.ListItem

/**
 * Passes an empty header and no intro, so the screen holds only the rows from
 * ProfileSettings.notificationItems.
 */
@Composable
fun NotificationsSettingsScreen(
    onBack: () -> Unit,
    model: NotificationsSettingsViewModel = hiltViewModel(),
) {
    FlagsScreen(
        title = "Уведомления",
        intro = null,
        items = ProfileSettings.notificationItems,
        model = model,
        onBack = onBack,
        header = {},
    )
}

/**
 * onBlocked defaults to a no-op, so the blocked-contacts row stays clickable but does nothing
 * unless a caller supplies navigation.
 */
@Composable
fun PrivacySettingsScreen(
    onBack: () -> Unit,
    onBlocked: () -> Unit = {},
    model: PrivacySettingsViewModel = hiltViewModel(),
) {
    FlagsScreen(
        title = "Приватность",
        intro = "Отметьте, что смогут видеть другие участники в вашей карточке (при долгом нажатии на ваш ник в чате). Имя, фамилия, второе имя и аватар видны всегда.",
        items = ProfileSettings.privacyItems,
        model = model,
        onBack = onBack,
    ) { flags ->
        // Переключатель показывает видимость, а флаг хранит её скрытие.
        val hideLastSeen = flags["hideLastSeen"] ?: false
        // The whole row is the toggle target, and the Switch only displays state. The new
        // visibility is negated before storing: turning the switch off gives visible = false and
        // stores hideLastSeen = true. A key missing from the map counts as false, so presence
        // shows as visible.
        ListItem(
            headlineContent = { Text("Статус присутствия") },
            supportingContent = {
                Text(
                    if (hideLastSeen) "Скрыто: собеседники видят «был(а) недавно»"
                    else "Собеседники видят «в сети» и когда вы заходили",
                )
            },
            trailingContent = { Switch(checked = !hideLastSeen, onCheckedChange = null) },
            modifier = Modifier.toggleable(
                value = !hideLastSeen,
                role = Role.Switch,
                onValueChange = { visible -> model.set("hideLastSeen", !visible) },
            ),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // Navigation-only row that reads no flag.
        ListItem(
            headlineContent = { Text("Заблокированные контакты") },
            supportingContent = { Text("Скучать не придётся") },
            leadingContent = {
                Icon(
                    Icons.Filled.Block,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = {
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = mutedTextOn(MaterialTheme.colorScheme.background),
                )
            },
            modifier = Modifier.clickable(role = Role.Button, onClick = onBlocked),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // FlagsScreen draws the header before the intro, so this divider separates the header rows
        // from the intro text and the generic switches below it.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
}

/**
 * Shared body for flag screens. The header lambda receives the current flag map so callers can add
 * rows driven by extra flags that are not in items.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FlagsScreen(
    title: String,
    intro: String?,
    items: Map<String, String>,
    model: FlagsSectionViewModel,
    onBack: () -> Unit,
    header: @Composable (Map<String, Boolean>) -> Unit = {},
) {
    // Each new map emitted by the model recomposes the screen and updates every switch. Collection
    // pauses while the lifecycle is below its active state.
    val flags by model.flags.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on model, so collection restarts only when a different model instance is passed and is
    // cancelled when the screen leaves composition. showSnackbar suspends until its snackbar is
    // dismissed, so queued messages are shown one at a time.
    LaunchedEffect(model) { model.messages.collect { snackbar.showSnackbar(it) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { BackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
        ) {
            header(flags)
            // A null intro, as on the notifications screen, adds no text at all.
            intro?.let {
                Text(
                    text = it,
                    color = mutedTextOn(MaterialTheme.colorScheme.background),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                )
            }
            // Rows follow the map's iteration order. A key with no entry in flags shows as off
            // until the model emits a value for it. With onCheckedChange set to null, the row
            // alone handles the toggle, which avoids a second handler and gives the entire row the
            // Switch role.
            items.forEach { (key, label) ->
                val value = flags[key] ?: false
                ListItem(
                    headlineContent = { Text(label, style = MaterialTheme.typography.bodyLarge) },
                    trailingContent = {
                        Switch(checked = value, onCheckedChange = null)
                    },
                    modifier = Modifier.toggleable(
                        value = value,
                        role = Role.Switch,
                        onValueChange = { model.set(key, it) },
                    ),
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}

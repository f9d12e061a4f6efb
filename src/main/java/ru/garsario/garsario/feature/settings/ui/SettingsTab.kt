/*
 * Renders the settings tab as a grouped list whose row values, badges and flags come from
 * StateFlows of a Hilt-provided SettingsViewModel, collected with lifecycle awareness. Navigation
 * rows call a local go() helper, which asks the NavHostController to open a route and posts a
 * snackbar when that fails. Messages from the view model go to the same snackbar host. The admin
 * section is composed only for an admin user, and its reports row also needs reportsSupported. Two
 * saveable flags control the about and logout dialogs, which are drawn after the scaffold;
 * confirming logout first closes the dialog and then calls vm.logout().
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.AdminChatRoute
import ru.garsario.garsario.app.nav.AdminModerationRoute
import ru.garsario.garsario.app.nav.AdminReportsRoute
import ru.garsario.garsario.app.nav.AdminRoute
import ru.garsario.garsario.app.nav.CallsSettingsRoute
import ru.garsario.garsario.app.nav.EventsSettingsRoute
import ru.garsario.garsario.app.nav.LinkedDevicesRoute
import ru.garsario.garsario.app.nav.NotificationsSettingsRoute
import ru.garsario.garsario.app.nav.PrivacySettingsRoute
import ru.garsario.garsario.app.nav.ProfileRoute
import ru.garsario.garsario.app.nav.SecurityRoute
import ru.garsario.garsario.app.nav.StatusSettingsRoute
import ru.garsario.garsario.app.nav.ThemesRoute
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.safety.data.AboutTexts
import ru.garsario.garsario.feature.safety.data.LegalUrls
import ru.garsario.garsario.feature.safety.ui.rememberOpenLegal
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsActionRow
import ru.garsario.garsario.ui.settings.SettingsColors
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow
import ru.garsario.garsario.ui.settings.groupCardColor
import ru.garsario.garsario.ui.settings.groupedBackground
import ru.garsario.garsario.ui.settings.secondaryTextOn

/**
 * Вкладка «Настройки»: профиль‑карточка с аватаром, группированные разделы,
 * admin‑секция (только для `isAdmin`), блок «О приложении», диалоги
 * «О приложении» и «выйти из аккаунта», подпись версии внизу.
 *
 * Если маршрут открыть не удалось, показываем snackbar «Этот раздел пока недоступен».
 */
@Composable
fun SettingsTab(nav: NavHostController, onBack: (() -> Unit)? = null) {
    // hiltViewModel() takes the instance from the current ViewModelStoreOwner, so the same view
    // model survives recomposition and every flow below comes from it.
    val vm: SettingsViewModel = hiltViewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and keeps
    // the last value as Compose state, so a change in any flow recomposes the tab.
    val user by vm.user.collectAsStateWithLifecycle()
    val appearance by vm.appearanceShort.collectAsStateWithLifecycle()
    val scale by vm.textScale.collectAsStateWithLifecycle()
    val weak by vm.weakNet.collectAsStateWithLifecycle()
    val eventBadge by vm.eventBadgeDays.collectAsStateWithLifecycle()
    val shared by vm.shared.collectAsStateWithLifecycle()
    val badges by vm.badges.collectAsStateWithLifecycle()
    val loggingOut by vm.loggingOut.collectAsStateWithLifecycle()
    val legalUrls by vm.legalUrls.collectAsStateWithLifecycle()
    /** Строка «Жалобы» показывается, только когда жалобы поддерживаются. */
    val reportsSupported by vm.reportsSupported.collectAsStateWithLifecycle()
    // A null user, for example before the profile loads, counts as not admin, so the
    // administration section stays hidden until a user with isAdmin true arrives.
    val isAdmin = user?.isAdmin == true

    // remember keeps one host across recompositions, and both view-model messages and the go()
    // fallback post to it. showSnackbar suspends until the current snackbar is dismissed, so
    // several messages are shown one after another.
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keying on vm starts the collection once and restarts it only for a different view-model
    // instance; it is cancelled when the tab leaves composition.
    LaunchedEffect(vm) { vm.messages.collect { snack.showSnackbar(it) } }
    // Runs once each time the tab enters composition, not on each recomposition.
    LaunchedEffect(vm) { vm.onShown() }

    // rememberSaveable keeps an open dialog open across configuration changes such as rotation.
    var showAbout by rememberSaveable { mutableStateOf(false) }
    var showLogout by rememberSaveable { mutableStateOf(false) }

    // showSnackbar suspends and click handlers are not coroutines, so the fallback message is
    // launched in the composition-bound scope when nav.open returns false.
    fun go(route: Any) {
        if (!nav.open(route)) scope.launch {
            snack.showSnackbar("Этот раздел пока недоступен")
        }
    }

    GroupedSettingsScaffold(
        title = "Настройки",
        // Кнопка «назад» только если задан onBack.
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Text(
                        "‹",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        },
        snackbar = snack,
        contentWindowInsets = WindowInsets(0),
    ) {
        // ── Профиль‑карточка (вход в редактирование профиля) ──
        ProfileCard(user = user, onClick = { go(ProfileRoute) })

            GroupSpacer()

            // ── Оформление и комфорт ──
            SettingsGroup {
                item {
                    SettingsRow(
                        title = "Оформление",
                        icon = XionIcons.paletteOutlined,
                        iconColor = SettingsColors.Purple,
                        value = appearance,
                        onClick = { go(ThemesRoute) },
                    )
                }
                // Opens the same ThemesRoute as the appearance row. The value is the TextSizeSteps
                // label at the index that TextSizeSteps.indexOf returns for the current scale.
                item {
                    SettingsRow(
                        title = "Размер текста",
                        icon = XionIcons.formatSize,
                        iconColor = SettingsColors.Blue,
                        value = TextSizeSteps.labels[TextSizeSteps.indexOf(scale)],
                        onClick = { go(ThemesRoute) },
                    )
                }
                item {
                    SettingsRow(
                        title = "Уведомления",
                        icon = XionIcons.notificationsOutlined,
                        iconColor = SettingsColors.Red,
                        onClick = { go(NotificationsSettingsRoute) },
                    )
                }
                item {
                    SettingsRow(
                        title = "Данные и хранилище",
                        icon = XionIcons.cloudQueue,
                        iconColor = SettingsColors.Blue,
                        onClick = { go(DataStorageSettingsRoute090) },
                    )
                }
                // A hint appears only when the weak-network flag is true; otherwise null is passed
                // as the value.
                item {
                    SettingsRow(
                        title = "Звонки",
                        icon = XionIcons.phoneOutlined,
                        iconColor = SettingsColors.Green,
                        value = if (weak) "Слабая связь" else null,
                        onClick = { go(CallsSettingsRoute) },
                    )
                }
                // The day count is shown with a unit suffix, for example eventBadge 3 gives "3
                // дн.".
                item {
                    SettingsRow(
                        title = "Мероприятия",
                        icon = XionIcons.eventNoteOutlined,
                        iconColor = SettingsColors.Orange,
                        value = "$eventBadge дн.",
                        onClick = { go(EventsSettingsRoute) },
                    )
                }
            }

            GroupSpacer()

            // ── Приватность и безопасность ──
            SettingsGroup {
                item {
                    SettingsRow(
                        title = "Приватность",
                        icon = XionIcons.visibilityOutlined,
                        iconColor = SettingsColors.Indigo,
                        onClick = { go(PrivacySettingsRoute) },
                    )
                }
                item {
                    SettingsRow(
                        title = "Имена контактов",
                        icon = XionIcons.contactsOutlined,
                        iconColor = SettingsColors.Blue,
                        onClick = { go(ContactNameSourceRoute080) },
                    )
                }
                item {
                    SettingsRow(
                        title = "Безопасность",
                        icon = XionIcons.lockOutline,
                        iconColor = SettingsColors.Gray,
                        onClick = { go(SecurityRoute) },
                    )
                }
                item {
                    SettingsRow(
                        title = "Связанные устройства",
                        icon = XionIcons.computerOutlined,
                        iconColor = SettingsColors.Teal,
                        onClick = { go(LinkedDevicesRoute) },
                    )
                }
            }

            // ── Администрирование (только для админов) ──
            if (isAdmin) {
                GroupSpacer()
                SettingsGroup(header = "Администрирование") {
                    item {
                        SettingsRow(
                            title = "Админы",
                            icon = XionIcons.shieldOutlined,
                            iconColor = SettingsColors.Teal,
                            badge = badges.admins,
                            onClick = { go(AdminChatRoute) },
                        )
                    }
                    item {
                        SettingsRow(
                            title = "Модерация",
                            icon = XionIcons.verifiedUserOutlined,
                            iconColor = SettingsColors.Green,
                            onClick = { go(AdminModerationRoute) },
                        )
                    }
                    // The if removes the row from the group entirely rather than disabling it.
                    if (reportsSupported) item {
                        SettingsRow(
                            title = "Жалобы",
                            icon = XionIcons.errorOutline,
                            iconColor = SettingsColors.Red,
                            badge = badges.reports,
                            onClick = { go(AdminReportsRoute) },
                        )
                    }
                    // The value joins two shared settings; for example statusPhotoSeconds 5 gives
                    // "5 с · " followed by RuFormats' label for statusTtlHours.
                    item {
                        SettingsRow(
                            title = "Статусы",
                            icon = XionIcons.timerOutlined,
                            iconColor = SettingsColors.Pink,
                            value = "${shared.statusPhotoSeconds} с · " +
                                RuFormats.statusTtlLabel(shared.statusTtlHours),
                            onClick = { go(StatusSettingsRoute) },
                        )
                    }
                    item {
                        SettingsRow(
                            title = "Админ-панель",
                            icon = XionIcons.adminPanelSettingsOutlined,
                            iconColor = SettingsColors.Gray,
                            onClick = { go(AdminRoute) },
                        )
                    }
                }
            }

            GroupSpacer()

            // ── Обратная связь и поддержка ──
            SettingsGroup {
                // suggestionsRoute() may return null. In that case the tap does nothing and no
                // snackbar appears, because go() is never called.
                item {
                    SettingsRow(
                        title = "Предложения разработчику",
                        icon = XionIcons.lightbulbOutline,
                        iconColor = SettingsColors.Orange,
                        badge = badges.suggestions,
                        onClick = { vm.suggestionsRoute()?.let(::go) },
                    )
                }
                // The boolean update flag becomes a count for the badge: 1 when an update is
                // flagged, 0 otherwise. The tap runs vm.checkUpdate rather than navigating.
                item {
                    SettingsRow(
                        title = "Обновление",
                        icon = XionIcons.systemUpdateOutlined,
                        iconColor = SettingsColors.Blue,
                        badge = if (badges.update) 1 else 0,
                        onClick = vm::checkUpdate,
                    )
                }
                // The row shows the short version, while the dialog and the footer use
                // versionLabel.
                item {
                    SettingsRow(
                        title = "О приложении",
                        icon = XionIcons.infoOutline,
                        iconColor = SettingsColors.Gray,
                        value = vm.versionShort,
                        onClick = { showAbout = true },
                    )
                }
            }

            GroupSpacer()

            // ── Выход ──
            SettingsGroup {
                // While loggingOut is true, the row reads "Выходим…" and is disabled, so the
                // confirmation cannot be opened again during a logout in progress.
                item {
                    SettingsActionRow(
                        title = if (loggingOut) "Выходим…" else "Выйти",
                        color = logoutRed(),
                        enabled = !loggingOut,
                        onClick = { showLogout = true },
                    )
                }
            }

            Spacer(Modifier.size(20.dp))
            // The footer sits on the page background rather than on a card, so its secondary color
            // is taken against groupedBackground().
            Text(
                "HEON · ${vm.versionLabel}",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                color = secondaryTextOn(groupedBackground()),
                textAlign = TextAlign.Center,
            )
    }

    if (showAbout) {
        AboutDialog(
            versionLabel = vm.versionLabel,
            urls = legalUrls,
            onDismiss = { showAbout = false },
        )
    }
    // showLogout is cleared before vm.logout() so the dialog closes at once; progress is then
    // shown by the row through loggingOut.
    if (showLogout) {
        LogoutDialog(
            onStay = { showLogout = false },
            onLogout = {
                showLogout = false
                vm.logout()
            },
        )
    }
}

/** Красный «Выйти», подтянутый до контрастного тона к фону строки. */
@Composable
private fun logoutRed(): Color {
    val background = groupCardColor()
    val error = MaterialTheme.colorScheme.error
    // Keying remember on both colors recomputes the tone only when the card background or the
    // theme error color changes.
    return remember(background, error) { error.accessibleTone(background) }
}

/**
 * Draws the profile entry as a one-item SettingsGroup. The name falls back to "Мой профиль" when
 * the user is null or fullName is blank; for example, a fullName of "  " shows the fallback.
 */
@Composable
private fun ProfileCard(user: UserModel?, onClick: () -> Unit) {
    val secondary = secondaryTextOn(groupCardColor())
    val name = user?.fullName.orEmpty().ifBlank { "Мой профиль" }
    SettingsGroup {
        item {
            // The 88 dp minimum equals the 64 dp avatar plus 12 dp of vertical padding on each
            // side. clickable comes before padding, so the padded area is tappable too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 88.dp)
                    .clickable(
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UserAvatar(
                    url = user?.avatarUrl,
                    firstName = user?.firstName,
                    lastName = user?.lastName,
                    size = 64.dp,
                    userId = user?.id,
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column all the width left after the avatar and the
                // spacer, which keeps the chevron at the trailing edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        name,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        // Длинное имя усекаем многоточием, не выходя за границы карточки.
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "Профиль, фамилии и древо",
                        fontSize = 15.sp,
                        color = secondary,
                    )
                }
                // The chevron has no content description; the row's clickable already carries the
                // Button role.
                Icon(
                    XionIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = secondary,
                )
            }
        }
    }
}

/**
 * Holds no state and only forwards callbacks. Dismissing outside the dialog calls onStay, the same
 * as the "Остаться" button, and only the error-tinted confirm button calls onLogout.
 */
@Composable
private fun LogoutDialog(onStay: () -> Unit, onLogout: () -> Unit) {
    AlertDialog(
        onDismissRequest = onStay,
        confirmButton = {
            TextButton(
                onClick = onLogout,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Text("Выйти из аккаунта")
            }
        },
        dismissButton = {
            TextButton(onClick = onStay) { Text("Остаться") }
        },
        title = { Text("Выйти из аккаунта?") },
        text = {
            Text(
                "Текущая сессия завершится. Вернуться снова можно через " +
                    "SMS-код.",
            )
        },
    )
}

/**
 * Shows the version label, the developer line and descriptive text, then one button per legal
 * link. Each button passes its URL from urls to the opener returned by rememberOpenLegal.
 */
@Composable
private fun AboutDialog(
    versionLabel: String,
    urls: LegalUrls,
    onDismiss: () -> Unit,
) {
    // The opener is obtained once in composition, so the three link buttons below share it.
    val openLegal = rememberOpenLegal()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Понятно") }
        },
        icon = { Icon(XionIcons.infoOutline, contentDescription = null) },
        title = { Text("О приложении") },
        text = {
            Column {
                Text(versionLabel)
                Text(AboutTexts.developerLine(), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.size(12.dp))
                Text("Фамильное сообщество · родня, древо, чаты и звонки.")
                Spacer(Modifier.size(12.dp))
                Text("Осетинское «родня». Приложение для общения семьи и сохранения рода.")
                // Ссылки на правовые документы и поддержку.
                Spacer(Modifier.size(8.dp))
                LegalLinkButton("Пользовательское соглашение", XionIcons.descriptionOutlined) { openLegal(urls.terms) }
                LegalLinkButton("Политика конфиденциальности", XionIcons.privacyTipOutlined) { openLegal(urls.privacy) }
                LegalLinkButton("Поддержка", XionIcons.helpOutline) { openLegal(urls.support) }
            }
        },
    )
}

/**
 * The button spans the dialog width with a 48 dp minimum height. The label's weight(1f) fills the
 * width left after the 20 dp icon and the 10 dp gap.
 */
@Composable
private fun LegalLinkButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, modifier = Modifier.weight(1f))
    }
}

/*
 * Builds the profile screen in Compose. It reads the user, theme, avatar-upload and logout flags
 * from ProfileViewModel as lifecycle-aware state. Every one-off message goes into one
 * SnackbarHostState, whether it comes from the model, from another screen through the back-stack
 * entry's SavedStateHandle, or from a failed navigation. Tiles navigate through nav.open, or for
 * settings pop back to HomeRoute, and the admin tile appears only for admin users. Logging out
 * takes two steps: the button only raises a confirmation dialog, and vm.logout runs from the
 * dialog's confirm action. ProfileAvatar and LogoutButton hold no state of their own and are
 * driven by the busy flags the screen passes in.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.AdminRoute
import ru.garsario.garsario.app.nav.EditProfileRoute
import ru.garsario.garsario.app.nav.FamiliesHubRoute
import ru.garsario.garsario.app.nav.HomeRoute
import ru.garsario.garsario.app.nav.RelativesTreeRoute
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.SettingsTile
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.feature.settings.ui.open
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog as GlassAlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.TextButton

/** Ключ `SavedStateHandle`, через который другой экран передаёт сообщение для снекбара профиля. */
const val PROFILE_MESSAGE_KEY = "profile_message"

/** Ключ `SavedStateHandle`: редактор профиля отмечает им успешное сохранение. */
const val PROFILE_SAVED_FLAG = "profile_saved"

/**
 * Экран профиля: круглая аватарка со значком камеры (смена фото через камеру/галерею),
 * имя и ник, плитки разделов и кнопка «Выйти» с подтверждением.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    nav: NavHostController,
    entry: NavBackStackEntry,
    onBack: () -> Unit,
    vm: ProfileViewModel = hiltViewModel(),
) {
    // These four flows are collected only while the lifecycle is at least STARTED; user may be
    // null, and every read of it below has a fallback.
    val user by vm.user.collectAsStateWithLifecycle()
    val dark by vm.isDark.collectAsStateWithLifecycle()
    val avatarBusy by vm.avatarBusy.collectAsStateWithLifecycle()
    val loggingOut by vm.loggingOut.collectAsStateWithLifecycle()

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the logout dialog open across configuration changes such as rotation,
    // where plain remember would reset it to false.
    var showLogout by rememberSaveable { mutableStateOf(false) }

    // Сообщения модели показываются в снекбаре.
    LaunchedEffect(vm) {
        // showSnackbar suspends until the snackbar is dismissed, so collect takes the next message
        // only after the previous one is gone; keying on vm restarts collection only if the model
        // instance changes.
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    // Сообщение, переданное через SavedStateHandle: ключ сразу сбрасывается,
    // чтобы сообщение показалось один раз.
    val handoff by entry.savedStateHandle
        .getStateFlow<String?>(PROFILE_MESSAGE_KEY, null)
        .collectAsStateWithLifecycle()
    // Writing null back changes handoff, which cancels this effect and restarts it with null; the
    // snackbar is launched in the screen's scope rather than inside the effect, so that
    // cancellation does not cut the snackbar short.
    LaunchedEffect(handoff) {
        handoff?.let {
            entry.savedStateHandle[PROFILE_MESSAGE_KEY] = null
            scope.launch { snackbar.showSnackbar(it) }
        }
    }
    // Same one-shot pattern with a Boolean: a true value is consumed by resetting it to false
    // before the fixed text is shown, so later recompositions or a return to this screen do not
    // repeat it.
    val saved by entry.savedStateHandle.getStateFlow(PROFILE_SAVED_FLAG, false).collectAsStateWithLifecycle()
    LaunchedEffect(saved) {
        if (saved) {
            entry.savedStateHandle[PROFILE_SAVED_FLAG] = false
            scope.launch { snackbar.showSnackbar("Профиль сохранён") }
        }
    }

    // Выбор нового фото (камера / галерея); итог загрузки уходит в снекбар.
    val pickers = rememberAvatarPicker(
        captureUri = vm::captureUri,
        onPicked = vm::uploadAvatar,
        onMessage = { message -> scope.launch { snackbar.showSnackbar(message) } },
    )

    // Открывает раздел; если перейти нельзя, сообщает об этом в снекбаре.
    fun go(route: Any) {
        // nav.open reports failure by returning false, and only then is the fallback text shown;
        // the navigation itself is left entirely to open.
        if (!nav.open(route)) {
            scope.launch { snackbar.showSnackbar("Этот раздел пока недоступен") }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    TooltipIconButton(
                        icon = if (dark) XionIcons.lightModeOutlined else XionIcons.darkModeOutlined,
                        label = "Сменить тему",
                        onClick = vm::toggleTheme,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // Шапка: круглая аватарка со значком камеры + имя + ник.
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The picker's anchorModifier is applied to the avatar, and a tap calls
                // pickers.open; while avatarBusy is true, ProfileAvatar disables the tap, so no
                // second pick can start from here until the flag clears.
                ProfileAvatar(
                    user = user,
                    busy = avatarBusy,
                    size = 96.dp,
                    onClick = pickers::open,
                    modifier = pickers.anchorModifier,
                )
                Spacer(Modifier.height(14.dp))
                // A null user, a null name or a blank one such as "  " all show the dash.
                Text(
                    text = user?.fullName?.takeIf { it.isNotBlank() } ?: "—",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                // With no user or no login this renders just "@"; the muted color is derived from
                // the current background, so it follows the theme.
                Text(
                    text = "@${user?.login.orEmpty()}",
                    color = mutedTextOn(MaterialTheme.colorScheme.background),
                )
            }

            Spacer(Modifier.height(28.dp))

            SettingsTile(
                icon = XionIcons.editOutlined,
                title = "Личные данные",
                subtitle = "Имя, фамилия, аватар, о себе",
                onClick = { go(EditProfileRoute) },
            )
            SettingsTile(
                icon = XionIcons.accountTreeOutlined,
                title = "Фамилии и древо",
                subtitle = "Мои фамилии, создать, найти",
                onClick = { go(FamiliesHubRoute) },
            )
            SettingsTile(
                icon = XionIcons.familyRestroomOutlined,
                title = "Семья и родные",
                subtitle = "Семейный статус, родственники",
                onClick = { go(RelativesTreeRoute()) },
            )
            // Order matters here: the tab choice is made before HomeRoute comes back to the top.
            // inclusive = false keeps HomeRoute on the stack and removes only the entries above
            // it.
            SettingsTile(
                icon = XionIcons.settingsOutlined,
                title = "Настройки",
                subtitle = "Тема, уведомления, безопасность, версия",
                onClick = {
                    // Настройки — вкладка главного экрана: выбираем её и возвращаемся на него.
                    vm.selectSettingsTab()
                    nav.popBackStack(HomeRoute, inclusive = false)
                },
            )

            // Comparing isAdmin with true hides the tile both for a null user and for a false
            // flag.
            if (user?.isAdmin == true) {
                SettingsTile(
                    icon = XionIcons.adminPanelSettingsOutlined,
                    title = "Админ-панель",
                    subtitle = "Пользователи, темы, статистика",
                    onClick = { go(AdminRoute) },
                )
            }

            Spacer(Modifier.height(20.dp))
            // The button never logs out by itself; it only raises the dialog, and it is disabled
            // while loggingOut is true.
            LogoutButton(busy = loggingOut, onClick = { showLogout = true })
        }
    }

    // The dialog is hidden before vm.logout is called, so it does not linger while logout runs;
    // the button shows its progress state instead.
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

/**
 * Returns the theme's error color passed through accessibleTone against the background; remember,
 * keyed on both colors, recomputes it only when either color changes, for example after switching
 * between light and dark themes.
 */
@Composable
fun errorTextOnBackground(): Color {
    val error = MaterialTheme.colorScheme.error
    val background = MaterialTheme.colorScheme.background
    return remember(error, background) { accessibleTone(error, background) }
}

@Composable
private fun LogoutButton(busy: Boolean, onClick: () -> Unit) {
    // One tone feeds the border (at 40% alpha), the text, the icon and the spinner, so every part
    // of the button matches.
    val errorTone = errorTextOnBackground()
    // disabledContentColor equals contentColor, so the busy state, where enabled is false, keeps
    // the full error tone instead of the default faded look.
    OutlinedButton(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, errorTone.copy(alpha = 0.4f)),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = errorTone,
            disabledContentColor = errorTone,
        ),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
    ) {
        // The busy branch swaps the logout icon for a 20dp spinner in the same tone and changes
        // the label, keeping the 8dp gap between them.
        if (busy) {
            CircularProgressIndicator(
                Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = errorTone,
            )
            Spacer(Modifier.width(8.dp))
            Text("Выходим…", style = MaterialTheme.typography.titleMedium)
        } else {
            Icon(XionIcons.logout, contentDescription = null) // цвет берётся из contentColor кнопки
            Spacer(Modifier.width(8.dp))
            Text("Выйти", style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun LogoutDialog(onStay: () -> Unit, onLogout: () -> Unit) {
    // Dismissing by back press or by an outside tap calls onStay, just like the "Остаться" button,
    // so only the confirm button triggers logout; the confirm text uses the raw theme error color,
    // not the tone from errorTextOnBackground.
    GlassAlertDialog(
        onDismissRequest = onStay,
        title = { Text("Выйти из аккаунта?") },
        text = { Text("Чтобы продолжить, нужно будет войти снова.") },
        confirmButton = {
            TextButton(
                onClick = onLogout,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Выйти") }
        },
        dismissButton = {
            TextButton(onClick = onStay) { Text("Остаться") }
        },
    )
}

/** Круглая аватарка с видимым значком камеры и затемнением/спиннером «сохраняется…». */
@Composable
fun ProfileAvatar(
    user: UserModel?,
    busy: Boolean,
    size: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box stacks three layers in order: the avatar image, an optional dim overlay, and the
    // camera badge last, so the badge stays on top of the overlay.
    val colors = MaterialTheme.colorScheme
    // size comes first in the chain, so the semantics node and the click area cover exactly size
    // by size; mergeDescendants folds the children into one node, so accessibility reads a single
    // description.
    Box(
        modifier
            .size(size)
            // Сама аватарка — единственная интерактивная цель; значок камеры
            // декоративный, а не отдельная кнопка.
            .semantics(mergeDescendants = true) {
                contentDescription = "Сменить фото профиля"
            }
            .clickable(
                enabled = !busy,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // All user fields are read through safe calls, so a null user still renders UserAvatar,
        // with a null url, null names and a null id.
        UserAvatar(
            url = user?.avatarUrl,
            firstName = user?.firstName,
            lastName = user?.lastName,
            size = size,
            userId = user?.id,
        )
        if (busy) {
            // matchParentSize sizes the overlay to the avatar without affecting the Box's own
            // measured size, and clipping to CircleShape keeps the 45% black tint inside the round
            // avatar.
            Box(
                Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    Modifier.size(26.dp), strokeWidth = 2.5.dp,
                    color = Color.White,
                )
            }
        }
        // The badge and its icon scale with size: for 96dp the badge is 96 × 0.34 = 32.64dp and
        // the icon 96 × 0.18 = 17.28dp; the 2dp surface-colored border sets the badge off from the
        // avatar edge.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(size * 0.34f)
                .clip(CircleShape)
                .background(colors.primary)
                .border(2.dp, colors.surface, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the parent's merged semantics already describe
            // the action.
            Icon(
                XionIcons.photoCamera,
                contentDescription = null,
                modifier = Modifier.size(size * 0.18f),
                tint = colors.onPrimary,
            )
        }
    }
}

/*
 * Stateless composables that each emit one fixed Russian label or icon for a security settings
 * screen: login and password rows, the log-out-everywhere and delete-account actions, the
 * change-login and change-password forms, and a log-out confirmation. None takes parameters or
 * holds state, so the caller decides layout and order. The RowScope extensions compile only where
 * a RowScope receiver is in scope, such as Material3 button content.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@Composable
internal fun securityTitle() {
    Text("Безопасность")
}

@Composable
internal fun loginLabel() {
    Text("Логин", fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun editIcon() {
    // A null contentDescription makes accessibility services skip the icon, so the text next to it
    // must carry the meaning.
    Icon(XionIcons.edit, contentDescription = null, modifier = Modifier.size(18.dp))
}

@Composable
internal fun passwordLabel() {
    Text("Пароль", fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun firstChevronRightIcon() {
    Icon(XionIcons.chevronRight, contentDescription = null, modifier = Modifier.size(20.dp))
}

@Composable
internal fun RowScope.logOutEverywhereButtonText() {
    Text("Выйти везде")
}

@Composable
internal fun devicesIcon() {
    Icon(XionIcons.devicesOutlined, contentDescription = null)
}

@Composable
internal fun deleteForeverIcon() {
    // The tint uses the same errorTextOnBackground() call as deleteAccountText, so the icon and
    // its label share one color.
    Icon(XionIcons.deleteForever, contentDescription = null, tint = errorTextOnBackground())
}

@Composable
internal fun deleteAccountText() {
    Text(
        "Удалить аккаунт",
        color = errorTextOnBackground(),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun secondChevronRightIcon() {
    // This draws the same icon at the same 20.dp as firstChevronRightIcon, but editing one does
    // not change the other.
    Icon(XionIcons.chevronRight, contentDescription = null, modifier = Modifier.size(20.dp))
}

@Composable
internal fun changeLoginText() {
    Text("Сменить логин")
}

@Composable
internal fun newLoginLabel() {
    Text("Новый логин")
}

@Composable
internal fun alternateEmailIcon() {
    Icon(XionIcons.alternateEmail, contentDescription = null)
}

@Composable
internal fun RowScope.changeLoginCancelButtonText() {
    // Each dialog has its own function for the same "Отмена" text, so each cancel label can be
    // changed separately.
    Text("Отмена")
}

@Composable
internal fun RowScope.saveButtonText() {
    Text("Сохранить")
}

@Composable
internal fun changePasswordText() {
    Text("Сменить пароль")
}

@Composable
internal fun RowScope.changePasswordCancelButtonText() {
    Text("Отмена")
}

@Composable
internal fun RowScope.changeButtonText() {
    Text("Сменить")
}

@Composable
internal fun logOutEverywhereQuestion() {
    Text("Выйти на всех устройствах?")
}

@Composable
internal fun loginResetNotice() {
    // This warns that the current device is signed out as well, so it should match what the
    // logOutEverywhereQuestion action actually does.
    Text("Вход будет сброшен на всех телефонах, в том числе на этом: понадобится снова ввести логин или телефон и пароль.")
}

@Composable
internal fun RowScope.logOutEverywhereCancelButtonText() {
    Text("Отмена")
}

@Composable
internal fun RowScope.logOutEverywhereConfirmText() {
    Text("Выйти везде")
}

/*
 * Shows another user's public profile card in a bottom sheet and lets the viewer write to them,
 * call them, open the avatar's status action or report them. The dialog collects a per-user view
 * model state and picks one of three bodies: a spinner, a retry screen or the card content. The
 * Write and Call buttons go through writeUser and callUser. Each either hands off to a callback
 * from the caller, or looks up a direct chat id in a coroutine and then navigates or starts a
 * call. Both helpers share the local busy and error state through setter lambdas. When no onCall
 * callback is given, a microphone permission request can come before callUser.
 */
package ru.garsario.garsario.feature.profile.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.LocalNavController
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.profile.data.CardField
import ru.garsario.garsario.feature.profile.data.CardRow
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.feature.settings.ui.open
import ru.garsario.garsario.feature.statuses.ui.rememberStatusAvatarAction093
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.TextButton

/**
 * When onWrite or onCall is given, it replaces the built-in chat navigation or call start. Each is
 * invoked right after onDismiss with the user id, and onCall also receives false as its second
 * argument.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserCardDialog(
    userId: String,
    onDismiss: () -> Unit,
    onWrite: ((String) -> Unit)? = null,
    onCall: ((String, Boolean) -> Unit)? = null,
) {
    // Ключ по userId: у каждого пользователя своя ViewModel карточки.
    val vm: UserCardViewModel = hiltViewModel(key = "user-card:$userId")
    // Only the Ready state yields a card. Until then, the status avatar action below gets an empty
    // title and a null avatar URL.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Навигация нужна, только если onWrite не задан.
    val navController = if (onWrite == null) LocalNavController.current else null
    val scope = rememberCoroutineScope()
    // A non-null busy disables both action buttons and replaces that button's icon with a spinner.
    // Every new action clears error first, so only the latest failure is shown.
    var busy by remember { mutableStateOf<CardAction?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val card = (state as? UserCardViewModel.CardState.Ready)?.card
    // The action is keyed per profile and is not eligible for system accounts. An empty status
    // list does nothing, and a failed status check reuses the shared error line.
    val avatarAction = rememberStatusAvatarAction093(
        key = "profile:$userId",
        author = userId,
        title = card?.fullName.orEmpty(),
        avatarUrl = card?.avatarUrl,
        nav = LocalNavController.current,
        eligible = !SystemAccount.isSystem(userId),
        onNone = {},
        onError = { error = "Не удалось проверить статусы. Попробуйте ещё раз" },
    )
    // This is a separate keyed report view model, so report progress stays with this user's card.
    val reportVm: ReportViewModel = hiltViewModel(key = "report:user:$userId")

    // This runs on first composition and again whenever userId changes. The Failed branch's retry
    // button calls the same load.
    LaunchedEffect(userId) { vm.load(userId) }
    // The result callback reads vm.state.value at the moment it fires rather than the captured
    // state. If the card is no longer Ready, a granted permission does nothing. The request is
    // only launched when onCall is null, so callUser here always takes the coroutine path.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val ready = vm.state.value as? UserCardViewModel.CardState.Ready
        if (!granted) {
            error = "Нужен доступ к микрофону"
        } else if (ready != null) {
            callUser(onCall, onDismiss, userId, scope, { busy = it }, { error = it }, vm, ready.card)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        when (val current = state) {
            UserCardViewModel.CardState.Loading -> {
                Box(
                    Modifier.fillMaxWidth().height(220.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is UserCardViewModel.CardState.Failed -> {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Не удалось открыть карточку", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(current.message, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { vm.load(userId) }) { Text("Повторить") }
                }
            }
            is UserCardViewModel.CardState.Ready -> {
                // Actions are hidden on the viewer's own card and on system accounts. Inside
                // CardContent this also hides the report button and the error text.
                val showActions = vm.myId != userId && !SystemAccount.isSystem(userId)
                CardContent(
                    card = current.card,
                    showActions = showActions,
                    action = busy,
                    error = error,
                    onWrite = {
                        writeUser(onWrite, onDismiss, userId, scope, { busy = it }, { error = it }, vm, navController, current.card)
                    },
                    onCall = {
                        // Без доступа к микрофону сначала запрашиваем разрешение.
                        val hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (onCall == null && !hasMic) {
                            callPermission.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            callUser(onCall, onDismiss, userId, scope, { busy = it }, { error = it }, vm, current.card)
                        }
                    },
                    onAvatar = avatarAction,
                    onReport = { reportVm.start(ReportTarget(ReportTargetType.User, userId, userId, current.card.fullName.ifBlank { null })) },
                )
            }
        }
    }
    // The host sits outside the sheet, and its error messages flow into the same error line shown
    // under the buttons.
    ReportFlowHost(reportVm) { error = it }
}

/**
 * Example without onWrite: if directChatId succeeds, a ChatRoute of type "direct" is built with
 * the card's name and avatar. If open returns true the sheet closes and busy stays set, since the
 * sheet is gone. If there is no navController or open returns false, busy is cleared and an
 * unavailable message appears. On failure, busy is cleared and the API error text is shown.
 */
private fun writeUser(
    onWrite: ((String) -> Unit)?,
    onDismiss: () -> Unit,
    userId: String,
    scope: CoroutineScope,
    setBusy: (CardAction?) -> Unit,
    setError: (String?) -> Unit,
    vm: UserCardViewModel,
    navController: NavHostController?,
    card: PublicCard,
) {
    if (onWrite != null) {
        onDismiss()
        onWrite(userId)
        return
    }
    // Busy is set before the coroutine starts, so both buttons disable at once and a second tap
    // cannot start another directChatId request while one is pending.
    setBusy(CardAction.Write)
    setError(null)
    scope.launch {
        vm.directChatId(userId).fold(
            onSuccess = { chatId ->
                val route = ChatRoute(chatId, card.fullName, userId, "direct", avatarUrl = card.avatarUrl)
                if (navController != null && navController.open(route)) {
                    onDismiss()
                } else {
                    setBusy(null)
                    setError("Этот раздел пока недоступен")
                }
            },
            onFailure = {
                setBusy(null)
                setError("Ошибка: ${ApiErrors.message(it)}")
            },
        )
    }
}

/**
 * This mirrors writeUser, but on success it starts a call in the direct chat using card.callTitle.
 * Busy is not cleared on success because the sheet is dismissed right after.
 */
private fun callUser(
    onCall: ((String, Boolean) -> Unit)?,
    onDismiss: () -> Unit,
    userId: String,
    scope: CoroutineScope,
    setBusy: (CardAction?) -> Unit,
    setError: (String?) -> Unit,
    vm: UserCardViewModel,
    card: PublicCard,
) {
    if (onCall != null) {
        onDismiss()
        onCall(userId, false)
        return
    }
    setBusy(CardAction.Call)
    setError(null)
    scope.launch {
        vm.directChatId(userId).fold(
            onSuccess = { chatId ->
                // Начинаем звонок в личном чате и закрываем карточку.
                vm.startCall(chatId, card.callTitle)
                onDismiss()
            },
            onFailure = {
                setBusy(null)
                setError("Ошибка: ${ApiErrors.message(it)}")
            },
        )
    }
}

@Composable
fun ProfileCardAvatar093(
    card: PublicCard,
    onAvatar: () -> Unit,
) {
    // One label serves as both the click label and the content description, so screen readers
    // announce the name and the action together.
    val actionLabel = "Фото профиля или статус: ${card.fullName}"
    Box(
        Modifier
            .size(80.dp)
            .clickable(
                onClickLabel = actionLabel,
                role = Role.Button,
                onClick = onAvatar,
            )
            .semantics(mergeDescendants = false) { contentDescription = actionLabel },
        contentAlignment = Alignment.TopStart,
    ) {
        UserAvatar(
            card.avatarUrl,
            card.firstName,
            card.lastName,
            Modifier,
            80.dp,
            userId = card.id,
        )
    }
}

@Composable
private fun CardContent(
    card: PublicCard,
    showActions: Boolean,
    action: CardAction?,
    error: String?,
    onWrite: () -> Unit,
    onCall: () -> Unit,
    onAvatar: () -> Unit = {},
    onReport: () -> Unit = {},
) {
    // This color is computed against surfaceContainerLow and is reused for the login, the row
    // labels, the row icons and the empty-rows notice.
    val muted = mutedTextOn(MaterialTheme.colorScheme.surfaceContainerLow)
    // The rows are rebuilt only when card changes by equality, not on every recomposition.
    val rows = remember(card) { card.rows() }
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProfileCardAvatar093(card, onAvatar)
        Spacer(Modifier.height(12.dp))
        Text(
            card.fullName,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text("@${card.login}", color = muted)
        Spacer(Modifier.height(16.dp))

        if (showActions) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight 1f, so they split the row width equally and keep a 48dp
                // minimum touch height.
                Button(
                    onClick = onWrite,
                    enabled = action == null,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) {
                    ActionLabel(XionIcons.chatBubbleOutline, "Написать", action == CardAction.Write)
                }
                OutlinedButton(
                    onClick = onCall,
                    enabled = action == null,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) {
                    ActionLabel(XionIcons.call, "Позвонить", action == CardAction.Call)
                }
            }
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(16.dp))
        }

        // A card with no visible rows shows a notice instead of an empty list.
        if (rows.isEmpty()) {
            Text(
                "Пользователь не открыл дополнительную информацию",
                color = muted,
                textAlign = TextAlign.Center,
            )
        } else {
            rows.forEach { row -> CardRowItem(row, muted) }
        }

        if (showActions) {
            Spacer(Modifier.height(12.dp))
            TextButton(
                onClick = onReport,
                modifier = Modifier.heightIn(min = 48.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Icon(XionIcons.errorOutline, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // Example: firstName "Anna" gives "Пожаловаться на Anna". A blank firstName falls
                // back to fullName. The trim removes the trailing space when both are blank.
                Text(("Пожаловаться на " + card.firstName.ifBlank { card.fullName }).trim())
            }
        }
    }
}

@Composable
private fun ActionLabel(icon: ImageVector, label: String, busy: Boolean) {
    // The spinner has the same 18dp size as the icon, so the label does not shift while an action
    // is busy.
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(icon, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(label)
}

@Composable
private fun CardRowItem(row: CardRow, muted: Color) {
    // mergeDescendants makes accessibility services read each row's label and value as one item.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Иконка декоративная: подпись поля и значение уже есть в строке.
        Icon(icon(row.field), null, Modifier.size(20.dp), tint = muted)
        Spacer(Modifier.width(16.dp))
        Column {
            Text(row.label, color = muted, style = MaterialTheme.typography.bodySmall)
            Text(row.value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Because this when has no else branch, adding a CardField value without mapping it here stops
 * compilation.
 */
private fun icon(field: CardField): ImageVector = when (field) {
    CardField.SecondName -> XionIcons.personOutline
    CardField.Phone -> XionIcons.phoneOutlined
    CardField.BirthDate -> XionIcons.cakeOutlined
    CardField.Gender -> XionIcons.wcOutlined
    CardField.MaritalStatus -> XionIcons.favoriteOutline
    CardField.Bio -> XionIcons.infoOutline
}

/*
 * Shows one family's detail screen, driven by the view model's state and its one-off messages. The
 * screen branches on the detail's load state: a spinner, an error with retry, or the body. The
 * body's callbacks navigate to the chat, tree or moderation routes, launch the image picker whose
 * result goes to uploadCrest, or open the join dialog. The dialog flag lives here rather than in
 * the view model, and vm.join closes it through the callback it is given.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package ru.garsario.garsario.feature.families.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.FamilyModerationRoute
import ru.garsario.garsario.app.nav.TreeRoute
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.families.data.FamilyDetail
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.feature.settings.ui.BackButton

@Composable
fun FamilyDetailScreen(
    nav: NavHostController,
    vm: FamilyDetailViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the STARTED lifecycle
    // state, so state updates are not processed in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // rememberSaveable keeps the dialog open across configuration changes and process recreation,
    // where plain remember would lose it.
    var joinDialogOpen by rememberSaveable { mutableStateOf(false) }

    // The picker returns a null uri when the user cancels, and in that case no upload is started.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let(vm::uploadCrest) }

    // Keying the effect on Unit starts a single collector for the composition's lifetime.
    // showSnackbar suspends until the snackbar goes away, so messages that arrive close together
    // are shown one after another.
    LaunchedEffect(Unit) {
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Семья") },
                navigationIcon = { BackButton(onBack = { nav.popBackStack() }) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        when (val detail = state.detail) {
            // Each branch gets the Scaffold padding so its content does not sit under the top bar.
            LoadState.Loading -> LoadingBox(Modifier.padding(padding))
            is LoadState.Failed -> ErrorWithRetry(
                detail.message,
                onRetry = { vm.load() },
                Modifier.padding(padding),
            )
            is LoadState.Ready -> DetailBody(
                detail = detail.value,
                state = state,
                values = padding,
                onPickCrest = {
                    picker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                },
                onOpenChat = { chat ->
                    nav.navigate(familyChatRoute(chat, detail.value))
                },
                onOpenTree = {
                    nav.navigate(TreeRoute(detail.value.id, detail.value.name))
                },
                onOpenModeration = {
                    nav.navigate(FamilyModerationRoute(detail.value.id, detail.value.name))
                },
                onJoin = { joinDialogOpen = true },
            )
        }
    }

    // The dialog is composed outside the Scaffold and only while the detail is ready. If the
    // detail drops back to Loading or Failed, the dialog disappears but joinDialogOpen stays true,
    // so the dialog reappears once the detail is ready again.
    state.detail.getValueOrNull()?.let { detail ->
        if (joinDialogOpen) {
            // The dialog stays open after Send. It closes only when the view model invokes the
            // lambda passed to join.
            JoinRequestDialog(
                familyName = detail.name,
                sending = state.joinSending,
                onDismiss = { joinDialogOpen = false },
                onSend = { message ->
                    vm.join(message) { joinDialogOpen = false }
                },
            )
        }
    }
}

/** Route to the family's group chat, titled with the family name. */
fun familyChatRoute(chat: ChatSummary, detail: FamilyDetail): ChatRoute =
    ChatRoute(
        chatId = chat.id,
        title = detail.name,
        type = "family",
        avatarUrl = chat.avatarUrl,
        familyId = detail.id,
    )

/**
 * Lays out the family header and then the action buttons, each shown or hidden by a flag on the
 * detail or the UI state.
 */
@Composable
private fun DetailBody(
    detail: FamilyDetail,
    state: FamilyDetailViewModel.UiState,
    values: PaddingValues,
    onPickCrest: () -> Unit,
    onOpenChat: (ChatSummary) -> Unit,
    onOpenTree: () -> Unit,
    onOpenModeration: () -> Unit,
    onJoin: () -> Unit,
) {
    val family = detail.family
    // The Scaffold padding is applied before verticalScroll, so the scrolling area excludes the
    // bars. The 20dp padding after it sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(values)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // canEditCrest combines the detail's own data with the view model's isAdmin flag to decide
        // whether the camera button appears.
        Crest(
            url = family.avatarUrl,
            name = family.name,
            canEdit = detail.canEditCrest(state.isAdmin),
            uploading = state.uploadingCrest,
            onEdit = onPickCrest,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            family.name,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        // The member count comes from the family record and the tree count from personsCount on
        // the detail. These are two separate figures.
        Text(
            "${RuPlural.members.count(family.membersCount)} · ${detail.personsCount} в древе",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // A null or empty description is skipped. Its spacer lives inside the let so that no gap
        // is left behind.
        family.description?.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(28.dp))

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Members always get the tree button. The chat button also needs familyChat to be
            // non-null, so it appears only once a chat is known.
            if (detail.isMember) {
                state.familyChat?.let { chat ->
                    WideButton(
                        text = "Семейный чат",
                        icon = XionIcons.Forum,
                        onClick = { onOpenChat(chat) },
                    )
                }
                WideButton(
                    text = "Открыть семейное древо",
                    icon = XionIcons.AccountTree,
                    onClick = onOpenTree,
                )
            }
            // The checks that follow are independent of one another, so a moderator who is also a
            // member sees the member buttons plus moderation.
            if (detail.isModerator) {
                WideButton(
                    text = "Модерация заявок",
                    icon = XionIcons.VerifiedUserOutlined,
                    onClick = onOpenModeration,
                    outlined = true,
                )
            }
            // The pending notice is plain text with no action. The user can only wait for a
            // moderator.
            if (detail.isJoinPending) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ) {
                    Text(
                        "Заявка отправлена, ожидайте подтверждения модератора",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // The join button is disabled while a request is in flight, which blocks repeated taps
            // from sending duplicates.
            if (detail.canJoin) {
                WideButton(
                    text = "Вступить",
                    icon = XionIcons.PersonAddAlt1,
                    onClick = onJoin,
                    outlined = false,
                    enabled = !state.joinSending,
                )
            }
        }
    }
}

/**
 * Draws the family avatar with an optional upload overlay and an optional edit button. The 104dp
 * box is larger than the 88dp avatar so that the camera button, offset 4dp toward the bottom-end
 * corner, still fits inside the box.
 */
@Composable
private fun Crest(
    url: String?,
    name: String,
    canEdit: Boolean,
    uploading: Boolean,
    onEdit: () -> Unit,
) {
    Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
        UserAvatar(url = url, name = name, size = 88.dp)
        // While uploading, a 60%-opaque surface clipped to a circle dims the avatar, with a
        // spinner on top. The current image stays faintly visible.
        if (uploading) {
            Box(
                Modifier
                    .size(88.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Surface(Modifier.matchParentSize(), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)) {}
                CircularProgressIndicator()
            }
        }
        // The button is shown only when editing is allowed, and it is disabled during an upload so
        // a second pick cannot start while one is still running.
        if (canEdit) {
            FilledIconButton(
                onClick = onEdit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 4.dp, y = 4.dp)
                    .size(48.dp),
                enabled = !uploading,
            ) {
                Icon(XionIcons.PhotoCamera, null, Modifier.size(20.dp))
            }
        }
    }
}

/**
 * Gives every action the same full width, 56dp minimum height and padding. The outlined flag
 * chooses between the outlined and filled button styles.
 */
@Composable
private fun WideButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    outlined: Boolean = false,
    enabled: Boolean = true,
) {
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
    val padding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)
    if (outlined) {
        OutlinedButton(onClick, modifier = modifier, enabled = enabled, contentPadding = padding) {
            WideButtonContent(icon, text)
        }
    } else {
        Button(onClick, modifier = modifier, enabled = enabled, contentPadding = padding) {
            WideButtonContent(icon, text)
        }
    }
}

/**
 * The icon has no content description because the text beside it already labels the button.
 */
@Composable
private fun WideButtonContent(icon: ImageVector, text: String) {
    Icon(icon, null, Modifier.size(22.dp))
    Spacer(Modifier.width(10.dp))
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/*
 * Builds the Compose UI for statuses: a floating menu for adding a status, a caption dialog with
 * an optional audience choice, a per-status context menu, a delete confirmation, a sheet for
 * sharing to a chat and a comments sheet. CaptionDialog and CommentsSheet own their state as
 * MutableState holders, pass them down to private content composables and write to them only
 * through the small setter functions at the end of the file. Menu actions request dismissal first
 * and then report the user's choice. CommentsSheet also collects a Flow of CommentsEvent to clear
 * the input after a send or to show a snackbar message.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

private const val CAPTION_MAX = 300

// ─────────────────────────────────────────────────────────────────────────────
// Создать статус (видео-ролик или фото) — FloatingContextMenu
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun AddStatusSheet(
    photoSeconds: Int,
    maxVideoSec: Int,
    onDismiss: () -> Unit,
    onChoice: (AddChoice) -> Unit,
    anchorBounds: IntRect? = null,
) {
    // Each of the four menu actions goes through pick. The menu is dismissed before onChoice runs,
    // so the caller handles the choice after it has already asked for the menu to close.
    fun pick(c: AddChoice) { onDismiss(); onChoice(c) }

    // expanded is fixed at true, so the caller decides visibility by composing this function or
    // not. A tap outside the menu calls onDismiss.
    FloatingContextMenu103(
        expanded = true,
        onDismissRequest = onDismiss,
        anchorBounds = anchorBounds,
    ) {
        Column(Modifier.padding(bottom = 8.dp)) {
            // The record action's subtitle is built from maxVideoSec. The photo action's subtitle
            // below comes from RuFormats using photoSeconds. The gallery actions have no subtitle.
            SheetAction(XionIcons.videocamOutlined, "Снять ролик", subtitle = recordSheetHint(maxVideoSec), onClick = { pick(AddChoice.VideoCamera) })
            SheetAction(XionIcons.videoLibraryOutlined, "Ролик из галереи", onClick = { pick(AddChoice.VideoGallery) })
            // The divider separates the two video actions from the two photo actions.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp)
            )
            SheetAction(XionIcons.photoCameraOutlined, "Сделать фото", subtitle = RuFormats.statusPhotoHint(photoSeconds), onClick = { pick(AddChoice.PhotoCamera) })
            SheetAction(XionIcons.photoLibraryOutlined, "Фото из галереи", onClick = { pick(AddChoice.PhotoGallery) })
        }
    }
}

/**
 * A single menu row. When danger is true, both the label and the icon are tinted with the theme's
 * error colour. A null subtitle makes supportingContent null, so ListItem omits that slot instead
 * of showing empty text.
 */
@Composable
private fun SheetAction(
    icon: ImageVector,
    label: String,
    subtitle: String? = null,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // The whole item is one click target with the Button role. The transparent container lets the
    // menu's own background show through.
    ListItem(
        headlineContent = { Text(label, color = color) },
        supportingContent = subtitle?.let { s -> { Text(s) } },
        leadingContent = {
            Box(
                modifier = Modifier.size(36.dp),
                contentAlignment = Alignment.Center
            ) { androidx.compose.material3.Icon(icon, null, tint = color) }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick)
    )
}

/**
 * Reads the caption text from its holder; the dialog content and the submit helpers use it.
 */
private fun captionDialogCaptionText(state: MutableState<String>): String = state.value

private fun captionDialogAudienceText(state: MutableState<String>): String = state.value

@Composable
private fun sheetActionContent(
    icon: ImageVector,
    keepCustomIconColor: Boolean,
    customColor: Color,
) {
    val tint = if (keepCustomIconColor) customColor else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(icon, contentDescription = null, tint = tint)
}

/**
 * Overload without the audience choice. showAudience is false, and the audience argument passed to
 * the callback is discarded, so the caller receives only the caption or null.
 */
@Composable
fun CaptionDialog(isPhoto: Boolean, onResult: (String?) -> Unit) {
    CaptionDialog(isPhoto = isPhoto, onResult = { cap, _ -> onResult(cap) }, showAudience = false)
}

/**
 * Диалог ввода подписи к медиа перед отправкой (фото/видео). Когда [showAudience], ещё и выбор
 * аудитории.
 */
@Composable
fun CaptionDialog(
    isPhoto: Boolean,
    onResult: (caption: String?, audience: String) -> Unit,
    showAudience: Boolean = true,
    initialCaption123: String = "",
    initialAudience123: String = "contacts",
    error123: String? = null,
) {
    // Подпись и аудитория — saveable, сбрасываются при смене начальных значений.
    val captionState = rememberSaveable(initialCaption123) { mutableStateOf(initialCaption123) }
    // Keying rememberSaveable on the initial values resets the field when the caller passes a
    // different initial caption or audience. Otherwise the current input survives recomposition
    // and configuration changes.
    val audienceState = rememberSaveable(initialAudience123) { mutableStateOf(initialAudience123) }
    // The same requester is attached to the caption field and used by the effect below to focus
    // it.
    val requester = remember { FocusRequester() }

    // Фокус запрашивается с небольшой задержкой после показа; ошибка запроса игнорируется.
    LaunchedEffect(Unit) {
        // The effect runs once per entry into composition because its key is Unit.
        delay(150L)
        // runCatching keeps a failure inside requestFocus, for example when the field is not
        // attached yet, from ending the effect with an exception.
        runCatching { requester.requestFocus() }
    }

    // The dismiss request does nothing, and back press and outside taps are disabled. The dialog
    // therefore closes only when the caller stops composing it after one of the three buttons
    // calls onResult. The platform width and window decor fitting are turned off, so the content
    // below sizes itself and applies the inset paddings itself.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Hands the state holders and the callback down unchanged. The composable actually called
        // here is the capitalised CaptionDialogContent, one level further down.
        captionDialogContent(
            isPhoto = isPhoto,
            errorText = error123,
            requester = requester,
            captionState = captionState,
            showAudience = showAudience,
            audienceState = audienceState,
            onResult = onResult,
        )
    }
}

@Composable
private fun captionDialogContent(
    isPhoto: Boolean,
    errorText: String?,
    requester: FocusRequester,
    captionState: MutableState<String>,
    showAudience: Boolean,
    audienceState: MutableState<String>,
    onResult: (caption: String?, audience: String) -> Unit,
) {
    // The box fills the dialog window and centres the card. System bar insets are applied first,
    // then the keyboard inset, then the fixed 40 dp and 16 dp margins, so the card stays within
    // the visible area when the keyboard opens.
    Box(
        Modifier
            .fillMaxSize()
            // Отступы от системных баров и клавиатуры.
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 40.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // On wide screens the card is capped at 560 dp.
        Surface(
            modifier = Modifier.widthIn(max = 560.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 6.dp,
        ) {
            CaptionDialogContent(
                isPhoto,
                errorText,
                requester,
                captionState,
                showAudience,
                audienceState,
                onResult,
            )
        }
    }
}

// Content of the caption dialog: the caption field with its counter, the optional
// audience choice and the action buttons.
@Composable
private fun CaptionDialogContent(
    isPhoto: Boolean,
    errorText: String?,
    captionFocusRequester: FocusRequester,
    caption: MutableState<String>,
    showCaptionAudience: Boolean,
    captionAudience: MutableState<String>,
    onSubmit: (String?, String) -> Unit,
) {
    Column(Modifier.padding(24.dp)) {
        // weight(1f, fill = false) lets this scrolling part shrink when vertical space is short,
        // for example with the keyboard open. The button row below then stays on screen instead of
        // being pushed out of view.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                if (isPhoto) "Подпись к фотографии" else "Подпись к ролику",
                style = MaterialTheme.typography.headlineSmall,
            )
            // The error line appears under the title only when errorText is non-null.
            if (errorText != null) {
                Text(
                    errorText,
                    Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(16.dp))
            // The counter in supportingText shows the current length over a hard-coded 300, for
            // example 42/300. That matches MAX_STATUS_CAPTION_LENGTH.
            OutlinedTextField(
                value = captionDialogCaptionText(caption),
                onValueChange = {
                    // Input longer than the limit is ignored
                    if (it.length <= MAX_STATUS_CAPTION_LENGTH) {
                        // An edit that would exceed the limit is dropped as a whole, not cut down.
                        // A paste that would make 320 characters leaves the previous text in
                        // place.
                        setCaptionFirst(it, caption)
                    }
                },
                label = { Text("\u041f\u043e\u0434\u043f\u0438\u0441\u044c") },
                modifier = Modifier.fillMaxWidth().focusRequester(captionFocusRequester),
                maxLines = 3,
                minLines = 1,
                supportingText = {
                    Text(
                        "${captionDialogCaptionText(caption).length}/300",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
            Spacer(Modifier.height(16.dp))
            // The audience choice is shown only when showCaptionAudience is true. selectableGroup
            // marks the two rows as one radio group for accessibility services.
            if (showCaptionAudience) {
                Column(Modifier.selectableGroup()) {
                    Text("Кто увидит статус", style = MaterialTheme.typography.titleSmall)
                    // These value strings are what the callback receives as the audience. If the
                    // initial audience matches neither of them, neither row shows as selected, and
                    // that initial string is submitted unchanged unless the user picks a row.
                    listOf(
                        "contacts" to "Контакты",
                        "public" to "Все",
                    ).forEach { (value, label) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = captionDialogAudienceText(captionAudience) == value,
                                    onClick = { setCaptionSecond(value, captionAudience) },
                                    role = Role.RadioButton,
                                )
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the enclosing Row's selectable already
                            // handles the tap. The radio button only displays the state, which
                            // avoids two click targets for one choice.
                            RadioButton(
                                selected = captionDialogAudienceText(captionAudience) == value,
                                onClick = null,
                            )
                            Text(label, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
        // FlowRow wraps the buttons onto a further right-aligned line when they do not fit on one,
        // spaced 4 dp apart vertically.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The three buttons differ only in the caption they send. This one sends an empty
            // string, the next one sends null, and the last one sends the trimmed text. The caller
            // can therefore tell skipping apart from choosing no caption.
            TextButton(
                onClick = { submitWithEmptyCaption(onSubmit, captionAudience) },
            ) { Text("Без подписи") }
            TextButton(
                onClick = { submitWithNullCaption(onSubmit, captionAudience) },
            ) { Text("Пропустить") }
            // The text is trimmed before sending: "  hello " becomes "hello". Input made only of
            // spaces becomes "", the same caption as the no-caption button sends.
            Button(
                onClick = { submitTrimmedCaption(onSubmit, caption, captionAudience) },
            ) { Text("Опубликовать") }
        }
    }
}

/**
 * The limit checked in onValueChange.
 */
private const val MAX_STATUS_CAPTION_LENGTH = 300

/**
 * Контекстное меню статуса. [anchorBounds] передаётся меню как область привязки.
 */
@Composable
fun StatusMenuSheet(
    item: StatusItem,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onReport: (() -> Unit)? = null,
    anchorBounds: IntRect? = null
) {
    // As with the add menu, expanded is always true and onDismiss handles outside taps.
    FloatingContextMenu103(
        expanded = true,
        onDismissRequest = onDismiss,
        anchorBounds = anchorBounds,
    ) {
        Column(Modifier.padding(bottom = 8.dp)) {
            // Each action calls onDismiss first and then its own callback.
            SheetAction(XionIcons.ForumOutlined, "Поделиться в чат", onClick = { onDismiss(); onShare() })
            // Reporting is offered only for a status that is not the user's own, and only when the
            // caller supplies onReport.
            if (!item.mine && onReport != null) {
                SheetAction(XionIcons.ErrorOutline, "Пожаловаться", danger = true, onClick = { onDismiss(); onReport() })
            }
            // Deletion depends only on canDelete, not on ownership. item.mine only chooses the
            // label for the user's own status versus someone else's.
            if (canDelete) {
                SheetAction(
                    XionIcons.DeleteOutline,
                    if (item.mine) "Удалить" else "Удалить чужой статус",
                    danger = true,
                    onClick = { onDismiss(); onDelete() }
                )
            }
        }
    }
}

@Composable
fun DeleteStatusDialog(item: StatusItem, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // No dismissButton is set. Both buttons are placed in the confirm slot through
    // DeleteStatusDialogButtons, and the title and text change with item.mine.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DeleteStatusDialogButtons(onDismiss, onConfirm) },
        title = { Text(if (item.mine) "Удалить статус?" else "Удалить чужой статус?") },
        text = {
            Text(
                if (item.mine) "Его больше никто не увидит."
                else "Статус пропадёт у всех родных."
            )
        }
    )
}

/**
 * Same as setCaptionFirst.
 */
private fun captionValueSetter(value: String, state: MutableState<String>) {
    setCaptionFirst(value, state)
}

// Отправка без подписи: первым аргументом передаётся null.
private fun submitWithNullCaption(function: (String?, String) -> Unit, state: MutableState<String>) {
    // The audience is still read and passed with the null caption.
    function(null, captionDialogAudienceText(state))
}

// Отправка с пустой подписью.
private fun submitWithEmptyCaption(function: (String?, String) -> Unit, state: MutableState<String>) {
    // The audience is passed the same way as in the other submit helpers.
    function("", captionDialogAudienceText(state))
}

// Отправка введённой подписи без пробелов по краям.
private fun submitTrimmedCaption(
    function: (String?, String) -> Unit,
    state: MutableState<String>,
    state1: MutableState<String>
) {
    // state holds the caption and state1 holds the audience. Passing them in the other order would
    // send the audience as the caption.
    function(captionDialogCaptionText(state).trim(), captionDialogAudienceText(state1))
}

// Кнопки диалога удаления статуса: отмена и удаление (удаление затем закрывает диалог).
@Composable
private fun DeleteStatusDialogButtons(onCancel: () -> Unit, onDelete: () -> Unit) {
    TextButton(onClick = onCancel) { Text("Отмена") }
    // Confirming calls onDelete and then onCancel. The dialog closes by the same path as
    // cancelling, so the caller's onDismiss runs right after onConfirm.
    Button(onClick = { onDelete(); onCancel() }) { Text("Удалить") }
}

/**
 * Нижний лист выбора чата для отправки статуса. Выбранный чат передаётся в [onPick].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSheet(chats: List<ChatSummary>, onDismiss: () -> Unit, onPick: (ChatSummary) -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to its full height, with no half-open
    // stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Лист занимает 60% высоты экрана.
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.6f
    // The content height is fixed at 60% of the screen height. On an 800 dp tall screen that is
    // 480 dp.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state) {
        Column(modifier = Modifier.fillMaxWidth().height(sheetHeight)) {
            Text(
                "Куда отправить", fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            )
            // weight(1f) gives the list all the height left under the title. Keying items by chat
            // id keeps each row tied to its chat when the list changes.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(chats, key = { it.id }) { chat ->
                    ShareSheetItem(chat = chat, onPick = onPick)
                }
            }
        }
    }
}

/**
 * Одна строка share-листа: аватар и название чата; нажатие передаёт чат в [onPick].
 */
@Composable
private fun ShareSheetItem(chat: ChatSummary, onPick: (ChatSummary) -> Unit) {
    // The row is one click target with a haptic tick.
    HapticPressHost(
        onClick = { onPick(chat) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null title becomes an empty string for both the avatar and the label, and badges
            // are turned off for the avatar here.
            UserAvatar(chat.avatarUrl, chat.title.orEmpty(), 38.dp, userId = chat.peerId, badgesEligible = false)
            Spacer(Modifier.width(12.dp))
            Text(chat.title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Body of the comments bottom sheet: the header, the list or its loading and empty
// states, the comment input row with the send button, and the snackbar host.
@Composable
fun CommentsSheetContent(
    sheetHeight: Dp,
    snackbarHostState: SnackbarHostState,
    commentsState: CommentsState,
    listState: LazyListState,
    onCommentAction: (StatusComment) -> Unit,
    replyTarget: MutableState<StatusComment?>,
    commentText: MutableState<String>,
    onSend: (String) -> Unit,
    modalBottomSheetScope: ColumnScope
) {
    // The box has the fixed height passed in. imePadding shrinks its content when the keyboard
    // opens, and the snackbar host is drawn over the column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sheetHeight)
            .imePadding()
    ) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Комментарии", modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Branch order matters: while loading is true the spinner is shown even if items
                // already exist. The empty message appears only once loading is false and the list
                // is empty.
                when {
                    commentsState.loading ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center))

                    commentsState.items.isEmpty() ->
                        Text(
                            "Пока нет комментариев",
                            modifier = Modifier.align(Alignment.Center),
                            style = MaterialTheme.typography.bodyLarge
                        )

                    else ->
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // Keying by comment id keeps row identity stable when comments are
                            // added or removed.
                            items(commentsState.items, key = { it.id }) { comment ->
                                CommentItem(
                                    comment = comment,
                                    onAction = onCommentAction,
                                    replyTarget = replyTarget
                                )
                            }
                        }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The field reads and writes the hoisted commentText holder, so CommentsSheet can
                // clear it when a send succeeds.
                OutlinedTextField(
                    value = commentsSheetText(commentText),
                    onValueChange = { setCommentsText(it, commentText) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Комментарий") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 4,
                    minLines = 1
                )
                Spacer(Modifier.width(8.dp))
                // The button is disabled while a send is in progress and shows a small spinner
                // instead of the icon. The text is passed untrimmed, and the field is not cleared
                // here but only when CommentsEvent.Sent arrives.
                FilledIconButton(
                    onClick = { commentsSheetSubmit(commentText, onSend) },
                    modifier = Modifier.size(52.dp),
                    enabled = !commentsState.sending
                ) {
                    if (commentsState.sending)
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                    else
                        Icon(XionIcons.send, contentDescription = "Отправить комментарий")
                }
            }
        }
        // The snackbar is lifted 64 dp from the bottom so that it sits above the input row.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 64.dp)
        )
    }
}

/**
 * Шит комментариев к статусу: список, ввод и удаление своего (или, для админа, любого)
 * комментария после подтверждения.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsSheet(
    state: CommentsState,
    events: Flow<CommentsEvent>,
    canDelete: (StatusComment) -> Boolean,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
    onRemove: (StatusComment) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet content is fixed at 70% of the screen height. On an 800 dp tall screen that is 560
    // dp.
    val sheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.7f
    // The draft is keyed by the status id, so opening comments for another status starts with an
    // empty field. Within one status the draft survives configuration changes.
    val text = rememberSaveable(state.item.id) { mutableStateOf("") }
    // Holds the comment waiting for delete confirmation. Unlike the draft, it is not saveable.
    val selected = remember { mutableStateOf<StatusComment?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Used to show snackbars in a separate coroutine from the event collection.
    val scope = rememberCoroutineScope()
    // Collection restarts if a different flow instance is passed. A message is shown in its own
    // launch because showSnackbar suspends until the snackbar is gone, and awaiting it inline
    // would delay handling of later events.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                is CommentsEvent.Sent -> setCommentsText("", text)
                is CommentsEvent.Message -> scope.launch { snackbar.showSnackbar(event.text) }
            }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // A tap on a comment selects it for deletion only when canDelete approves it; otherwise
        // the tap does nothing. The sheet's ColumnScope is passed on as the last argument.
        CommentsSheetContent(
            sheetHeight, snackbar, state, listState,
            { comment -> if (canDelete(comment)) setSelectedComment(comment, selected) },
            selected, text, onSend, this,
        )
    }
    // The confirmation dialog is shown while a comment is selected. Dismissing or cancelling
    // clears the selection, and confirming goes through commentsSheetSelect.
    selected.value?.let { comment ->
        AlertDialog(
            onDismissRequest = { setSelectedComment(null, selected) },
            confirmButton = {
                Button(onClick = { commentsSheetSelect(selected, onRemove, comment) }, content = ComposableSingletonsStatusSheetsKt.deleteSecondButton)
            },
            dismissButton = {
                TextButton(onClick = { setSelectedComment(null, selected) }, content = ComposableSingletonsStatusSheetsKt.cancelThirdTextButton)
            },
            title = ComposableSingletonsStatusSheetsKt.deleteCommentQuestion,
            text = ComposableSingletonsStatusSheetsKt.noOneElseWillSee,
        )
    }
}

/** Строка комментария; нажатие передаёт комментарий в [onAction]. */
@Composable
private fun CommentItem(
    comment: StatusComment,
    onAction: (StatusComment) -> Unit,
    replyTarget: MutableState<StatusComment?>,
) {
    // A tap anywhere on the row and a tap on the delete icon both call onAction with the same
    // comment.
    Box(Modifier.clickable { onAction(comment) }) {
        // The delete icon is visible only on the row whose id matches the currently selected
        // comment, which is the one its confirmation dialog is open for.
        CommentRow(comment, canDelete = replyTarget.value?.id == comment.id, onDelete = { onAction(comment) })
    }
}

/** Нажимаемая обёртка с тактильным откликом. */
@Composable
private fun HapticPressHost(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val haptic = LocalHapticFeedback.current
    // The haptic feedback fires before onClick runs.
    Box(modifier.clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onClick() }) { content() }
}

private fun commentsSheetText(state: MutableState<String>): String = state.value

private fun commentsSheetSubmit(
    text: androidx.compose.runtime.MutableState<String>,
    onResult: (String) -> Unit,
) {
    // Sends the field's text exactly as typed; trimming and blank checks are left to onResult.
    onResult(commentsSheetText(text))
}

/** Clears the selected comment, then passes [comment] on. */
private fun commentsSheetSelect(
    selected: androidx.compose.runtime.MutableState<StatusComment?>,
    onSelect: (StatusComment) -> Unit,
    comment: StatusComment,
) {
    // The selection is cleared before onSelect runs, so the dialog leaves composition even while
    // the removal is still being handled.
    setSelectedComment(state = selected, value = null)
    onSelect(comment)
}

/** One comment row; the delete button shows only when [canDelete] is set. */
@Composable
private fun CommentRow(
    comment: StatusComment,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    // The author's display name is the headline and the comment text is the supporting line. The
    // avatar is built from the author's own URL, names and id.
    ListItem(
        headlineContent = { Text(comment.author.displayName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold) },
        supportingContent = { Text(comment.text, style = MaterialTheme.typography.bodyLarge) },
        leadingContent = {
            UserAvatar(
                url = comment.author.avatarUrl,
                firstName = comment.author.firstName,
                lastName = comment.author.lastName,
                size = 36.dp,
                userId = comment.author.id,
            )
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The timestamp is shown only when createdAt is non-null and is formatted by
                // HumanDate.chatListStamp.
                comment.createdAt?.let { Text(HumanDate.chatListStamp(it), style = MaterialTheme.typography.bodySmall) }
                // The delete icon is added to the right of the timestamp only when canDelete is
                // true.
                if (canDelete) {
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Удалить комментарий")
                    }
                }
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** State setters for the caption dialog and the comments sheet. */
private fun setCaptionFirst(value: String, state: androidx.compose.runtime.MutableState<String>) { state.value = value }
/**
 * Writes the chosen audience value.
 */
private fun setCaptionSecond(value: String, state: androidx.compose.runtime.MutableState<String>) { state.value = value }
/**
 * Writes the comment draft, both from typing and when clearing after CommentsEvent.Sent.
 */
private fun setCommentsText(value: String, state: androidx.compose.runtime.MutableState<String>) { state.value = value }
/**
 * Setting null closes the confirmation dialog in CommentsSheet; a comment opens it.
 */
private fun setSelectedComment(value: StatusComment?, state: androidx.compose.runtime.MutableState<StatusComment?>) { state.value = value }
private fun setCommentsCount(value: Int, state: androidx.compose.runtime.MutableIntState) { state.intValue = value }

/*
 * Renders one conversation in Jetpack Compose. ChatScreen gets a per-chat ChatViewModel and
 * creates the screen's state holders: the open sheet, the open dialog, the menu and search flags,
 * the pending call and the snackbar. It passes them through chatScreenScaffold into two branches,
 * the top bar with its banners and the body with the feed and composer. UI state flows down from
 * the model's state flow. User actions go back either as direct model calls or as writes into
 * those shared holders, which ChatSheets and ChatDialogs read to decide what to show. One-off
 * model events (snacks, scroll-to-message, navigation, focus requests) are collected in a
 * LaunchedEffect keyed on the model. Calls started from the top bar or the call-back dialog go
 * through withCallPermissions, which either runs them at once or parks them in the pending-call
 * state until the permission launcher's callback takes them out.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.app.nav.MessageSearchRoute
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.games.ChatGamesSheet
import ru.garsario.garsario.feature.chats.ui.games.GameDiceIcon
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoRules
import ru.garsario.garsario.feature.chats.ui.media.ChatAttachmentComposer
import ru.garsario.garsario.feature.chats.ui.media.EmojiPanel
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecordButton
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecordingBar
import ru.garsario.garsario.feature.chats.ui.media.rememberVoiceRecorder
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.ChatGalleryHost
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.LocalChatGalleryHost
import ru.garsario.garsario.feature.profile.ui.UserCardDialog
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.safety.ui.ReportedMessagePlaceholder
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.glassRim088
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.MotionStatusText
import ru.garsario.garsario.ui.motion.SmallFloatingActionButton
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.net.LocalNetStatus
import ru.garsario.garsario.ui.net.netTitleText
import ru.garsario.garsario.ui.wallpaper.ChatWallpaper

// Builds the top bar of the chat screen: the selection top bar when selection mode is on,
// otherwise the regular top bar, together with the callbacks they use.
@Composable
private fun chatScreenContent(
    model: ChatViewModel,
    onBackClick: () -> Unit,
    onInfoClick: () -> Unit,
    info: ChatInfo,
    controller: NavHostController,
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onPinnedClick: () -> Unit,
    searchingState: MutableState<Boolean>,
    uiState: State<ChatUiState>,
    sheetState: MutableState<ChatSheet?>,
    dialogState: MutableState<ChatDialog?>,
    menuExpanded: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    pendingCallAction: MutableState<() -> Unit>,
) {
    // The branch is chosen again on every recomposition from the current UI state. While selection
    // mode is on, only the selection bar is in the composition, so the regular bar's remembered
    // lambdas are forgotten and rebuilt when selection ends.
    if (currentUiState(uiState).selectionMode) {
        val selectedCount = currentUiState(uiState).selectedCount
        val canDeleteSelected = currentUiState(uiState).canDeleteSelected
        // Remembered per model so the selection bar gets the same lambda instance across
        // recompositions. The value given to the bar's close button is the model's exitSelection
        // reference.
        val copyAction = remember(model) { selectionCopyAction(model) }
        val forwardAction =
            remember { { setSheet(sheetState, ChatSheet.Forward(null)) } }
        val deleteAction =
            remember(model) {
                {
                    // When the model returns no plan, the tap does nothing. Otherwise the plan
                    // travels inside the dialog state, and ChatDialogs later hands that same plan
                    // to confirmDelete.
                    val plan = model.deletePlan()
                    if (plan != null) setDialog(dialogState, ChatDialog.DeleteSelected(plan))
                }
            }
        SelectionTopBar(selectedCount, canDeleteSelected, copyAction, forwardAction, deleteAction)
    } else {
        val chatUiState = currentUiState(uiState)
        // Reading the flag here subscribes this composable to it, so opening or closing the menu
        // recomposes the bar.
        val isMenuExpanded = readMenuExpanded(menuExpanded)
        // The three menu lambdas are bound references to model methods, created once per model so
        // ChatTopBar receives stable parameters.
        val menuAction1 = remember(model) { chatMenuAction1(model) }
        val menuAction2 = remember(model) { chatMenuAction2(model) }
        val menuAction3 = remember(model) { chatMenuAction3(model) }
        val setMenuExpanded =
            remember { { b: Boolean -> writeMenuExpanded(menuExpanded, b) } }
        val familySettingsAction =
            remember(info, controller, scope) {
                {
                    // info is a remember key, so the lambda reads the family id of the info it was
                    // built with. A chat without a family id makes the tap a no-op.
                    val familyId = info.familyId
                    if (familyId != null) {
                        navigateTo(controller, scope, snackbarHostState, FamilySettingsRoute(familyId, info.title))
                    }
                }
            }
        // Permissions are checked inside the lambda, at tap time, not once per composition. A
        // permission granted or revoked after the bar was composed is therefore taken into
        // account.
        val callAction =
            remember(context, launcher, model) {
                { videoCall: Boolean ->
                    withCallPermissions(launcher, context, pendingCallAction, videoCall) {
                        // Runs either immediately or later from the launcher callback in
                        // ChatScreen, which takes the stored pending action out and resets it
                        // before running it.
                        model.startCall(videoCall)
                    }
                }
            }
        val searchAction =
            remember(controller, scope, info) {
                {
                    // Search opens its own screen through a route instead of only flipping the
                    // search flag. An unregistered route ends in a snackbar through go.
                    navigateTo(controller, scope, snackbarHostState, MessageSearchRoute(info.chatId, info.title))
                }
            }
        val setSearchingAction = remember(searchingState) { { b: Boolean -> setSearching(searchingState, b) } }
        // Arguments are positional: menu actions one to three land on onPin, onMute and
        // onAddPeople, with the search action between the last two. onInfoClick is passed twice,
        // as both the title handler and the avatar handler.
        ChatTopBar(
            chatUiState,
            isMenuExpanded,
            setMenuExpanded,
            onBackClick,
            onInfoClick,
            familySettingsAction,
            callAction,
            menuAction1,
            menuAction2,
            searchAction,
            menuAction3,
            onInfoClick,
            setSearchingAction,
        )
    }

}

/** Индикатор загрузки сообщений. */
@Composable
fun LatestMessagesLoader(modifier: Modifier = Modifier) {
    // 16 dp corners on a 32 dp box make the surface fully round. The semantics description gives
    // screen readers a label, since the bare spinner has none.
    Surface(
        modifier = modifier
            .size(32.dp)
            .semantics { contentDescription = "Загружаем сообщения" },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
    ) {
        // 7 dp of padding on each side leaves an 18 dp spinner inside the 32 dp surface.
        CircularProgressIndicator(
            modifier = Modifier.padding(7.dp),
            strokeWidth = 2.dp,
        )
    }
}

// ── Прилипшая дата ────────────────────────────────────────────────────────────

@Composable
private fun StickyDay(
    rows: List<ChatRow>,
    listState: LazyListState,
    selecting: Boolean,
    actions: BubbleActions,
) {
    // Наибольший индекс среди видимых айтемов, -1 если видимых нет.
    val firstVisible by remember(listState) {
        // derivedStateOf makes the composable recompose only when the computed index changes, not
        // on every scroll frame that updates layoutInfo. Under the feed's reverseLayout the
        // highest visible index is the topmost row on screen, which is the row whose day the
        // header should show.
        derivedStateOf {
            listState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
        }
    }
    // Example: with rows 0 through 7 on screen, index 7 goes to ChatFeed.stickyDayFor. The lookup
    // reruns only when the rows list or that index changes.
    val day = remember(rows, firstVisible) { ChatFeed.stickyDayFor(rows, firstVisible) }
    // When stickyDayFor returns no day, nothing is drawn over the feed.
    day ?: return
    DayHeader(day, selecting, actions, Modifier.padding(top = 2.dp))
}

// ── Кнопка «вниз» ─────────────────────────────────────────────────────────────

/**
 * Кнопка возврата к новым сообщениям: появляется, когда лента прокручена
 * достаточно далеко от низа, а при [newCount] > 0 показывает счётчик.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScrollDownButton(
    listState: androidx.compose.foundation.lazy.LazyListState,
    newCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Минимальное расстояние от низа; порог — больший из него и 0.6 высоты вьюпорта.
    val awayPx = with(LocalDensity.current) { 300.dp.toPx() }
    // Derived so AnimatedVisibility flips only when the boolean result changes, not on every pixel
    // of scrolling.
    val visible by remember(listState) {
        derivedStateOf {
            // With reverseLayout, item 0 is the newest row at the bottom. The first visible index
            // and its offset therefore measure how far the user has scrolled up from the bottom.
            scrollDownAway(
                listState.layoutInfo,
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                awayPx,
            )
        }
    }
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + scaleIn(),
        exit = fadeOut() + scaleOut(),
    ) {
        BadgedBox(
            badge = {
                if (newCount > 0) {
                    // Counts above 99 collapse to a fixed label to keep the badge narrow. For
                    // example, 150 shows 99+ and 7 shows 7.
                    Badge { Text(if (newCount > 99) "99+" else "$newCount") }
                }
            },
        ) {
            SmallFloatingActionButton(
                onClick = onClick,
                modifier = Modifier
                    .size(48.dp)
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant,
                        shape = FloatingActionButtonDefaults.smallShape,
                    ),
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.primary,
            ) {
                // The spoken description includes the count only when it is positive, so a screen
                // reader announces how many new messages are waiting.
                Icon(
                    XionIcons.ExpandMore,
                    contentDescription = if (newCount > 0) "Вниз, к новым сообщениям: $newCount" else "Вниз, к новым сообщениям",
                )
            }
        }
    }
}

/**
 * Уехала ли лента от низа дальше порога: пройденное расстояние оценивается как
 * [firstIndex] средних высот видимых айтемов плюс [firstOffset]; порог — больший
 * из [minAwayPx] и 0.6 высоты вьюпорта.
 */
fun scrollDownAway(
    info: LazyListLayoutInfo,
    firstIndex: Int,
    firstOffset: Int,
    minAwayPx: Float,
): Boolean {
    // Viewport length along the scroll axis, in pixels.
    val viewport = info.viewportEndOffset - info.viewportStartOffset
    val items = info.visibleItemsInfo
    // Mean size of the items on screen. With no visible items it is 0, so only firstOffset counts
    // toward the distance.
    val avgSize = if (items.isEmpty()) 0f else items.sumOf { it.size }.toFloat() / items.size
    // Example: visible sizes of 100, 200 and 300 px give an average of 200. With firstIndex 10 and
    // firstOffset 50 the estimate is 10 × 200 + 50 = 2050 px.
    val scrolledAway = firstIndex * avgSize + firstOffset
    // Continuing the example, a 2000 px viewport and minAwayPx of 825 give max(825, 1200) = 1200,
    // so 2050 returns true. At firstIndex 0 with offset 300 the result is false.
    val threshold = maxOf(minAwayPx, viewport * 0.6f)
    return scrolledAway > threshold
}

/*
 * Top bar of a chat: the back button, the title block with avatar and status text,
 * and the call and family buttons.
 */
@Composable
fun ChatTopBar(
    state: ChatUiState,
    menuOpen: Boolean,
    onMenu: (Boolean) -> Unit,
    onBack: () -> Unit,
    onTitle: () -> Unit,
    onFamilySettings: () -> Unit,
    onCall: (Boolean) -> Unit,
    onPin: () -> Unit,
    onMute: () -> Unit,
    onSearch: () -> Unit,
    onAddPeople: () -> Unit,
    onAvatar: () -> Unit = onTitle,
    onPickCallMembers: ((Boolean) -> Unit)? = null,
) {
    // title holds the whole ChatInfo, not a string. Read-only chats are treated as broadcasts when
    // the status line is chosen.
    val title = state.info
    val broadcast = title.readOnly
    // tertiaryScheme, scheme, titleTintScheme and chatTintScheme all refer to this same
    // MaterialTheme colour scheme.
    val tertiaryScheme = MaterialTheme.colorScheme
    // The bar is tall enough for the title line plus the status line.
    val density = LocalDensity.current
    val titleLineDp = with(density) { MaterialTheme.typography.titleMedium.lineHeight.toDp() }
    val subLineDp = with(density) { MaterialTheme.typography.labelLarge.lineHeight.toDp() }
    // Example at font scale 1 with a 24 sp title line and a 20 sp status line: 24 + max(20, 20) +
    // 12 = 56 dp, so the 56 dp floor holds. At scale 1.3 the same sum gives 31.2 + 26 + 12 = 69.2
    // dp, and the bar grows.
    val barMinHeight = maxOf(56.dp, titleLineDp + maxOf(20.dp, subLineDp) + 12.dp)
    val pillShape = RoundedCornerShape(50)
    val scheme = tertiaryScheme
    // The row pads itself for the status bar and horizontal cutouts. The scaffold it sits in
    // passes zero insets, so nothing else does this.
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .windowInsetsPadding(
            WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
          )
          .padding(horizontal = 8.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The back button is a square of barMinHeight, so its height matches the title pill and the
      // call buttons.
      IconButton(
        onClick = onBack,
        modifier =
          Modifier
            .size(barMinHeight)
            .background(scheme.surface.copy(alpha = 0.8f), CircleShape)
            .glassRim088(CircleShape),
        glass = false,
      ) {
        Icon(XionIcons.ArrowBack, contentDescription = "Назад", tint = scheme.onSurface)
      }
      // weight(1f) gives the title pill all width left over by the back button and the trailing
      // buttons. The click label depends on whether the chat has a peer id, telling a contact
      // apart from a group.
      Row(
        modifier =
          Modifier
            .weight(1f)
            .height(barMinHeight)
            .background(scheme.surface.copy(alpha = 0.8f), pillShape)
            .glassRim088(pillShape)
            .clickable(
              onClickLabel =
                if (title.peerId != null) {
                  "О контакте"
                } else {
                  "О группе"
                },
              onClick = onTitle,
            )
            .semantics { contentDescription = "Открыть сведения о " + title.title }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        val titleTintScheme = scheme
        // The avatar has its own clickable, which takes taps inside its 40 dp box. Those go to
        // onAvatar, while taps elsewhere in the pill go to onTitle.
        Box(
          modifier =
            Modifier
              .size(40.dp)
              .clickable(
                onClickLabel = "Фото профиля или статус",
                role = Role.Button,
                onClick = onAvatar,
              ),
        ) {
          // A user id is passed only for direct chats. The fallback icon is chosen in order: none
          // when there is a peer, the tag icon for a system chat, and the group icon otherwise.
          UserAvatar(
            url = title.avatarUrl,
            userId = if (title.direct) title.peerId else null,
            firstName = title.title,
            lastName = null,
            size = 40.dp,
            fallbackIcon = if (title.peerId != null) {
              null
            } else if (title.systemKey != null) {
              XionIcons.Tag
            } else {
              XionIcons.Group
            },
          )
        }
        Spacer(Modifier.width(6.dp))
        Column(
          modifier =
            Modifier
              .weight(1f)
              .fillMaxWidth(),
          horizontalAlignment = Alignment.Start,
        ) {
          // The title stays on one unwrapped line. It shrinks in 0.5 sp steps from the titleMedium
          // size down to 9 sp, and is ellipsized only if it still does not fit.
          BasicText(
            text = title.title,
            maxLines = 1,
            softWrap = false,
            autoSize =
              TextAutoSize.StepBased(
                minFontSize = 9.sp,
                maxFontSize = MaterialTheme.typography.titleMedium.fontSize,
                stepSize = 0.5.sp,
              ),
            overflow = TextOverflow.Ellipsis,
            style =
              MaterialTheme.typography.titleMedium.copy(
                color = titleTintScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
              ),
            modifier = Modifier.fillMaxWidth(),
          )
          val typing = state.typing
          val netTitle = netTitleText(LocalNetStatus.current)
          // The status line follows a fixed priority: broadcast notice, then network status, then
          // typing text, then presence. Without presence, a direct chat shows a tap hint, a system
          // chat or a member count of zero or less shows nothing, and any other chat shows the
          // member count. Example: a group with 5 members, online, nobody typing and no presence
          // shows the count text for 5.
          val sub =
            when {
              broadcast -> "Официальные уведомления NORVEX"
              netTitle != null -> netTitle
              typing != null -> typing
              else -> state.presence ?: if (title.peerId != null) {
                "Нажмите, чтобы открыть сведения о контакте"
              } else if (title.systemKey != null || state.membersCount <= 0) {
                null
              } else {
                ChatInfoRules.members.count(state.membersCount)
              }
            }
          // The primary colour is used whenever typing text exists and no network title does.
          // Every other case uses onSurfaceVariant.
          MotionStatusText(
            text = sub,
            color =
              if (typing != null && netTitle == null) {
                scheme.primary
              } else {
                scheme.onSurfaceVariant
              },
            modifier = Modifier.fillMaxWidth(),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
          )
        }
      }
      // Voice and video call buttons share one glass pill. In a group the second
      // handler lets the user pick who to call; null leaves plain calls.
      if (title.canCall) {
        // Long press opens member picking only when the caller supplied a handler and the chat
        // allows group calls. Otherwise both call buttons get a null long-click.
        val pickCallMembers = if (onPickCallMembers != null && title.canGroupCall) onPickCallMembers else null
        val chatTintScheme = scheme
        Row(
          modifier =
            Modifier
              .background(chatTintScheme.surface.copy(alpha = 0.8f), pillShape)
              .glassRim088(pillShape),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Voice comes first and video second. Each button passes its flag to onCall, which
          // chatScreenContent routes through withCallPermissions.
          listOf(false, true).forEach { video ->
            ChatHeaderCallButton(
              video = video,
              modifier = Modifier.width(48.dp).height(barMinHeight),
              onClick = { onCall(video) },
              onLongClick = if (pickCallMembers == null) null else ({ pickCallMembers(video) }),
            )
          }
        }
      }
      // Shown only in a family hub chat. The handler passed in from chatScreenContent ignores the
      // tap when the chat has no family id.
      if (title.isFamilyHub) {
        IconButton(
          onClick = onFamilySettings,
          modifier = Modifier.size(barMinHeight),
        ) {
          Icon(XionIcons.Crown, contentDescription = "Настройки", tint = MaterialTheme.colorScheme.onSurface)
        }
      }
    }
}

// Row content of the ongoing group call banner: the whole row and the button both join the call.
@Composable
private fun OngoingCallBannerContent(onJoin: () -> Unit, isVideo: Boolean, scheme: ColorScheme) {
    // The whole row and the trailing TextButton both call onJoin. The row's click label gives
    // accessibility services a name for the action.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = "\u041f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f \u043a \u0437\u0432\u043e\u043d\u043a\u0443",
                onClick = onJoin
            )
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon follows the banner's video flag. Its content description is null because the
        // row text already describes the banner.
        Icon(
            if (isVideo) XionIcons.Videocam else XionIcons.Call,
            null,
            Modifier.size(22.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "\u0418\u0434\u0451\u0442 \u0433\u0440\u0443\u043f\u043f\u043e\u0432\u043e\u0439 \u0437\u0432\u043e\u043d\u043e\u043a",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        TextButton(onClick = onJoin) {
            Text(
                "\u041f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f",
                color = scheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Full-width strip shown while state.seeking is true. The background is 10% primary blended over
 * surface, and the text tone is contrast-adjusted against that blend rather than against the plain
 * surface.
 */
@Composable
private fun SeekingBanner() {
    val colorScheme = MaterialTheme.colorScheme
    val background = colorScheme.primary.copy(alpha = 0.1f).compositeOver(colorScheme.surface)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            "\u0418\u0449\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u2026",
            color = ChatColors.toneWithContrast(colorScheme.primary, background),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Hint strip for moderated chats, and branch order decides the text. An admin always gets the
 * admin text, even in events or voting chats. For other users events is checked before voting, and
 * every other moderated chat gets the last text.
 */
@Composable
private fun ModerationHint(info: ChatInfo, isAdmin: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    val text = when {
        isAdmin -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432. \u0423\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043e\u043f\u0443\u0431\u043b\u0438\u043a\u043e\u0432\u0430\u0442\u044c."
        info.isEventsChat -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u0435 \u043c\u0435\u0440\u043e\u043f\u0440\u0438\u044f\u0442\u0438\u0435 \u2014 \u0432\u0430\u0448\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0432\u0438\u0434\u044f\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u044b."
        info.isVotingChat -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u0435 \u0432\u043e\u043f\u0440\u043e\u0441 \u0434\u043b\u044f \u0433\u043e\u043b\u043e\u0441\u043e\u0432\u0430\u043d\u0438\u044f \u2014 \u0443\u0432\u0438\u0434\u044f\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u044b."
        else -> "\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u0435 \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u2014 \u0432\u0430\u0448\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0432\u0438\u0434\u044f\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u044b."
    }
    // 8% primary composited over surface. The same blended colour is then used as the contrast
    // reference for the text.
    val background = colorScheme.primary.copy(alpha = 0.08f).compositeOver(colorScheme.surface)
    val style = MaterialTheme.typography.bodyMedium
    val color = ChatColors.toneWithContrast(colorScheme.primary, background)
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = color,
        style = style
    )
}

/**
 * Each of the small read and write helpers here only unwraps or assigns its state's value. Reading
 * through them inside a composable still subscribes that composable to the state.
 */
private fun readSheet(state: MutableState<ChatSheet?>): ChatSheet? = state.value

private fun readAnchorRect(state: MutableState<IntRect?>): IntRect? = state.value

private fun readDialog(state: MutableState<ChatDialog?>): ChatDialog? = state.value

private fun readCheckedFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeCheckedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writePendingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readVisibleFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeVisibleFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * intValue reads the primitive directly instead of a boxed value.
 */
internal fun readCounter(state: androidx.compose.runtime.MutableIntState): Int = state.intValue

/** Replaces any snackbar on screen with [text]. */
internal fun showSnack(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    // Launched in the caller's scope because showSnackbar suspends until the snackbar is
    // dismissed. Callers therefore return at once.
    scope.launch {
        // SnackbarHostState shows one snackbar at a time and queues the rest. Dismissing the
        // current one first puts the new text on screen right away instead of behind it.
        snackbar.currentSnackbarData?.dismiss()
        snackbar.showSnackbar(text)
    }
}

/** Navigates to [route]; a route without a registered screen shows a snackbar instead. */
internal fun go(navController: NavHostController, scope: CoroutineScope, snackbar: SnackbarHostState, route: Any) {
    try {
        // NavController throws IllegalArgumentException for a route missing from the graph. Only
        // that exception is caught; any other one propagates.
        navController.navigate(route)
    } catch (e: IllegalArgumentException) {
        // The log line names the route by its class's simple name together with the exception
        // message.
        Log.w("XionChat", "нет экрана для ${route::class.simpleName}: ${e.message}")
        showSnack(scope, snackbar, "Этот раздел пока недоступен")
    }
}

private fun readPendingAction(state: MutableState<() -> Unit>): () -> Unit = state.value

private fun readOptionalFlag(state: MutableState<Boolean?>): Boolean? = state.value

/**
 * Runs [action] right away when the call permissions (microphone, plus camera for [video])
 * are granted; otherwise stores it as pending and requests the missing ones.
 */
private fun withCallPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    pendingAction: MutableState<() -> Unit>,
    video: Boolean,
    action: () -> Unit,
) {
    // The microphone is always required and the camera only for video. Example: a video call with
    // the microphone granted and the camera denied leaves a missing list holding just CAMERA.
    val missing =
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    // With nothing missing, the action runs synchronously and the pending state is left untouched.
    if (missing.isEmpty()) {
        action()
        return
    }
    // Stored before the launch so the launcher callback in ChatScreen finds it. A second request
    // before the first result arrives replaces the stored action.
    setPendingAction(pendingAction, action)
    launcher.launch(missing.toTypedArray())
}

/**
 * Copies text under a plain-text clip label. Any failure inside runCatching is swallowed, and the
 * confirmation snackbar appears only on success.
 */
private fun copy(scope: CoroutineScope, clipboard: Clipboard, snackbar: SnackbarHostState, text: String) {
    scope.launch {
        runCatching {
            clipboard.setClipEntry(ClipData.newPlainText("Сообщение", text).toClipEntry())
        }.onSuccess { showSnack(scope, snackbar, "Скопировано") }
    }
}

/**
 * Waits up to 2 s for the message [id] to appear in [rows], then scrolls to it, leaving
 * 40% of the viewport height above it.
 */
internal suspend fun scrollToMessage(listState: LazyListState, rows: State<List<ChatRow>>, id: String) {
    // snapshotFlow re-evaluates the index each time the rows state changes, and first suspends
    // until the message has an index of zero or more. The 2000 ms timeout turns a message that
    // never appears into a silent return with no scroll.
    val index =
        withTimeoutOrNull(2000L) {
            snapshotFlow { ChatFeed.indexOfMessage(rows.value, id) }.first { it >= 0 }
        } ?: return
    // Example: a 1500 px viewport gives a scroll offset of -(1500 × 0.4) = -600 px.
    val viewportHeight = listState.layoutInfo.viewportSize.height
    listState.animateScrollToItem(index, -(viewportHeight * 0.4f).toInt())
}

/** Wallpaper backdrop with a transparent Scaffold holding the top bar and the chat body. */
@Composable
internal fun chatScreenScaffold(
    listState: LazyListState,
    uiState: State<ChatUiState>,
    sheet: MutableState<ChatSheet?>,
    dialog: MutableState<ChatDialog?>,
    model: ChatViewModel,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    info: ChatInfo,
    navController: NavHostController,
    scope: CoroutineScope,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onSearch: () -> Unit,
    searchActive: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    anchorRect: MutableState<IntRect?>,
    voiceRecorder: VoiceRecorderState,
    inputFocus: FocusRequester,
    pendingAttachment: MutableState<Attachment?>,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    mediaViewerId: MutableState<String?>,
    colorScheme: ColorScheme,
    galleryHost: ChatGalleryHost,
    quoteContext: ChatQuoteContext122,
    actions: BubbleActions,
    highlightedIndex: MutableIntState,
    bubbleColors: BubbleColors,
    bubbleRadius: Float,
    imeVisible: State<Boolean>,
) {
    // motionOverride is null while no selection, sheet or dialog is active, and false while any of
    // them is. The live scroll-in-progress flag and the chat's heritage URL are passed on each
    // composition.
    ChatWallpaper(
        readChatUiState(uiState).heritageUrl,
        Modifier.fillMaxSize(),
        motionOverride = if (!readChatUiState(uiState).selectionMode && readSheet(sheet) == null && readDialog(dialog) == null) null else false,
        scrolling = listState.isScrollInProgress,
    ) {
        // The container is transparent so the wallpaper shows through. Content insets are zero
        // because the top bar and the bottom area apply safeDrawing padding themselves.
        Scaffold(
            topBar = {
                chatScreenTopBar(
                    model,
                    onBack,
                    onOpenProfile,
                    info,
                    navController,
                    scope,
                    context,
                    permissionLauncher,
                    onSearch,
                    searchActive,
                    uiState,
                    sheet,
                    dialog,
                    menuExpanded,
                    snackbar,
                    anchorRect,
                )
            },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            chatScreenBodyContent(
                context,
                permissionLauncher,
                uiState,
                model,
                info,
                voiceRecorder,
                inputFocus,
                pendingAttachment,
                keyboard,
                focus,
                mediaViewerId,
                dialog,
                anchorRect,
                navController,
                scope,
                snackbar,
                colorScheme,
                galleryHost,
                quoteContext,
                listState,
                actions,
                highlightedIndex,
                bubbleColors,
                bubbleRadius,
                imeVisible,
                padding,
            )
        }
    }
}


internal fun readInstant(state: MutableState<Instant?>): Instant? = state.value

internal fun readString(state: MutableState<String>): String = state.value

/**
 * Menu rows get at least 52 dp of height. The icon has no description because the label text
 * already names the action.
 */
@Composable
private fun MenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null) },
        modifier = Modifier.heightIn(min = 52.dp),
    )
}

/** Верхняя панель режима выделения: [×] [Выбрано: N] [переслать] [удалить]. */
@Composable
private fun SelectionTopBar(
    count: Int,
    canDelete: Boolean,
    onClose: () -> Unit,
    onForward: () -> Unit,
    onDelete: () -> Unit,
) {
    // The selected count follows a fixed label. The delete button is tinted with the error colour
    // and disabled whenever canDelete is false.
    val colors = MaterialTheme.colorScheme
    BarSurface {
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Отменить выделение") }
        Text(
            text = "\u0412\u044b\u0431\u0440\u0430\u043d\u043e: $count",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        IconButton(onClick = onForward) { Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = "Переслать") }
        IconButton(onClick = onDelete, enabled = canDelete, colors = IconButtonDefaults.iconButtonColors(contentColor = colors.error)) {
            Icon(Icons.Filled.Delete, contentDescription = "Удалить")
        }
    }
}

/**
 * Поверхность плашки: строка на всю ширину с отступом под статус-бар и боковые
 * инсеты ([WindowInsets.safeDrawing], только сверху и по бокам), высотой не меньше 64 dp.
 */
@Composable
private fun BarSurface(content: @Composable RowScope.() -> Unit) {
    // Shared surface for the plain bars. The content lambda runs in RowScope, which lets callers
    // such as SelectionTopBar use weight.
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                )
                .heightIn(min = 64.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * Плашка закреплённого сообщения под шапкой чата (см. [ChatPins]). «N из M» только
 * при нескольких закрепах.
 */
@Composable
private fun PinnedBar(
    pin: PinnedMessage,
    index: Int,
    total: Int,
    canUnpin: Boolean,
    onGo: () -> Unit,
    onUnpin: () -> Unit,
) {
    // The preview text comes from ChatPins.preview, the same helper the reply banner uses.
    val colors = MaterialTheme.colorScheme
    val label = ChatPins.preview(pin.message)
    // The counter shows a position only when there is more than one pin. index is zero-based, so
    // index 0 with total 3 renders the position 1 next to the total 3.
    val counter = if (total > 1) "\u0417\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 ${index + 1} \u0438\u0437 $total" else "\u0417\u0430\u043a\u0440\u0435\u043f\u043b\u0451\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"
    Surface(
        color = colors.surface,
        shadowElevation = 1.dp,
    ) {
        // A tap anywhere on the row calls onGo. The nested unpin button takes its own taps.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onGo),
        ) {
            Column(modifier = Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    text = counter,
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Крестик открепления показывается только при праве откреплять.
            if (canUnpin) {
                IconButton(onClick = onUnpin) { Icon(Icons.Filled.Close, contentDescription = "Открепить") }
            }
        }
    }
}

// Bottom area of the chat screen: the blocked notice, or the input area with its
// edit banner, reply preview, mention panel and emoji panel.
@Composable
private fun BottomArea(
    model: ChatViewModel,
    state: ChatUiState,
    recorder: VoiceRecorderState,
    showEmoji: Boolean,
    inputFocus: FocusRequester,
    onToggleEmoji: () -> Unit,
    onInputFocused: () -> Unit,
    onGames: () -> Unit,
) {
    // The transparent surface sets onSurface as the content colour for everything inside.
    // safeDrawing includes the IME insets, so this bottom padding lifts the composer above the
    // on-screen keyboard.
    Surface(
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
                ),
        ) {
            // When the peer is blocked, the blocked notice replaces the whole input stack: no
            // banners, mention panel, composer or emoji panel.
            if (state.peerBlocked) {
                BlockedBar(
                    name = state.info.title,
                    onUnblock = { model.unblockPeer() },
                )
            } else {
                // Tapping either banner cancels its mode through the model. The edit banner is
                // drawn above the reply preview.
                state.editing?.let { EditBanner(onClick = { model.cancelEditing() }) }
                state.replyTo?.let { reply ->
                    ReplyPreview(message = reply, onClick = { model.cancelReply() })
                }
                // The four mention flows are collected with the lifecycle, so collection stops
                // while the screen is below STARTED.
                val mentionsActive by model.mentionsActive.collectAsStateWithLifecycle()
                val mentionCandidates by model.mentionCandidates.collectAsStateWithLifecycle()
                val mentionsLoading by model.mentionsLoading.collectAsStateWithLifecycle()
                val mentionsError by model.mentionsError.collectAsStateWithLifecycle()
                // Mentions are hidden while a voice message is recording and in read-only chats,
                // even when the model reports them active.
                if (mentionsActive && !recorder.recording && !state.info.readOnly) {
                    ChatMentionPanel(
                        candidates = mentionCandidates,
                        loading = mentionsLoading,
                        error = mentionsError,
                        onSelect = { candidate -> model.insertMention(candidate) },
                        onRetry = { model.retryMentions() },
                    )
                }
                Box(
                    Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // While recording, the recording bar takes the composer's place in the same
                    // padded box.
                    if (recorder.recording) {
                        VoiceRecordingBar(state = recorder, modifier = Modifier.fillMaxWidth())
                    } else {
                        InputRow(model, state, recorder, showEmoji, inputFocus, onToggleEmoji, onInputFocused)
                    }
                }
                // The emoji panel needs both the toggle and no recording in progress.
                if (showEmoji && !recorder.recording) {
                    ChatEmojiPanel(onEmoji = { model.insertEmoji(it) }, onGames = onGames)
                }
            }
        }
    }
}

@Composable
fun ChatEmojiPanel(onEmoji: (String) -> Unit, onGames: (() -> Unit)?) {
    // The panel has a fixed height of 280 dp. The emoji grid takes whatever height the divider and
    // the optional games button leave.
    val colorScheme = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().height(280.dp)
            .background(colorScheme.surfaceContainer),
    ) {
        HorizontalDivider()
        // The mini-games button is shown only when a games handler is supplied.
        if (onGames != null) {
            TextButton(onClick = onGames, modifier = Modifier.align(Alignment.End).padding(end = 8.dp)) {
                GameDiceIcon(colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Мини-игры")
            }
        }
        EmojiPanel(onEmoji, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

/**
 * Shown instead of the composer when the peer is blocked. The unblock button keeps a 48 dp minimum
 * touch height.
 */
@Composable
private fun BlockedBar(name: String, onUnblock: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Вы заблокировали: $name", color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onUnblock, modifier = Modifier.heightIn(min = 48.dp)) {
            Text("Разблокировать")
        }
    }
}

// The attachment composer wraps the input row; picked media are sent through the view model.
@Composable
private fun InputRow(model: ChatViewModel, state: ChatUiState, recorder: VoiceRecorderState, showEmoji: Boolean, inputFocus: FocusRequester, onToggleEmoji: () -> Unit, onInputFocused: () -> Unit) {
    // The chat title is passed to the attachment composer as the recipient.
    val title = state.info.title
    // A bound reference kept per model, so the composer receives the same function on each
    // recomposition.
    val onSendMedia = remember(model) { model::sendMedia }

    // The composer supplies the attach and camera launchers and an enabled flag to the content
    // lambda. InputRowWithLauncher uses them to gate the buttons and the voice button.
    ChatAttachmentComposer(
        recipient = title,
        onSend = onSendMedia,
    ) { onAttach, onCamera, attachEnabled ->
        InputRowWithLauncher(
            model = model,
            inputFocus = inputFocus,
            showEmoji = showEmoji,
            onToggleEmoji = onToggleEmoji,
            onInputFocused = onInputFocused,
            recorder = recorder,
            state = state,
            onAttach = onAttach,
            onCamera = onCamera,
            attachEnabled = attachEnabled,
        )
    }
}

// ── Экран беседы ──────────────────────────────────────────────────────────────

/** The call to run once the call permissions are granted; shared by the top bar and the launcher. */
private val LocalPendingCall = staticCompositionLocalOf<MutableState<() -> Unit>> { mutableStateOf({}) }

/** Экран беседы: шапка, закрепы, лента, поле ввода, листы и диалоги. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(route: ChatRoute, nav: NavHostController) {
    // The key includes the chat id, so each chat gets its own model instance. The assisted factory
    // builds the model from the route.
    val model = hiltViewModel<ChatViewModel, ChatViewModel.Factory>(
        key = "chat:${route.chatId}",
        creationCallback = { factory -> factory.create(route) },
    )
    // The screen's state holders are remembered here and handed down by reference. Children share
    // them by writing to them, not by copying values.
    val uiState = model.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val sheet = remember { mutableStateOf<ChatSheet?>(null) }
    val dialog = remember { mutableStateOf<ChatDialog?>(null) }
    val menuExpanded = remember { mutableStateOf(false) }
    val searchActive = remember { mutableStateOf(false) }
    val anchorRect = remember { mutableStateOf<IntRect?>(null) }
    val pendingAttachment = remember { mutableStateOf<Attachment?>(null) }
    val mediaViewerId = remember { mutableStateOf<String?>(null) }
    val highlightedIndex = remember { mutableIntStateOf(-1) }
    val pendingCall = remember { mutableStateOf<() -> Unit>({}) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val inputFocus = remember { FocusRequester() }
    val colorScheme = MaterialTheme.colorScheme
    // The callback takes the parked action and resets the holder to a no-op before deciding, so a
    // later result cannot run the same action again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = pendingCall.value
        pendingCall.value = {}
        // all over an empty result map is true, so a result with no entries runs the action. Any
        // denied permission shows a snackbar instead.
        if (result.values.all { it }) action() else showSnack(scope, snackbar, "Для звонка нужен доступ к микрофону и камере")
    }
    // Each finished voice recording is sent as one OutgoingMedia containing only that voice item.
    val voiceRecorder = rememberVoiceRecorder { voice -> model.sendMedia(listOf(OutgoingMedia(listOf(voice)))) }
    // Bubble actions are created once per model. They write into the anchor, sheet and dialog
    // holders that the sheets and dialogs read.
    val actions = remember(model) { ChatBubbleActions(anchorRect, model, sheet, dialog) }
    val galleryHost = remember(model) { ChatGalleryHostAdapter(model) }
    // The report flow has its own keyed model. Its hidden set marks messages as reported, and the
    // feed and quotes consult it.
    val reportVm: ReportViewModel = hiltViewModel(key = "report:chat")
    val reported by reportVm.hidden.collectAsStateWithLifecycle()
    // Rebuilt on each composition, so it always carries the current reported set.
    val quoteContext = ChatQuoteContext122(rememberChatQuoteResolver122(), reported)
    val bubbleColors = rememberBubbleColors()
    // rememberUpdatedState wraps the current IME visibility in a State, so readers further down
    // see the latest value without new parameters.
    val imeVisible = rememberUpdatedState(WindowInsets.isImeVisible)
    // The typing row is put at index 0 so that, under reverseLayout, it sits at the bottom. This
    // list matches the one the feed renders, so indexes found by scrollToMessage line up with
    // LazyColumn items.
    val rowsState = remember {
        derivedStateOf {
            val s = uiState.value
            if (s.typers.isEmpty()) s.rows else listOf(ChatRow.Typing(s.typers)) + s.rows
        }
    }

    // Keyed on the model, so collection restarts only when the model instance changes.
    LaunchedEffect(model) {
        model.events.collect { event ->
            when (event) {
                is ChatEvent.Snack -> showSnack(scope, snackbar, event.text)
                is ChatEvent.ScrollToMessage -> launch { scrollToMessage(listState, rowsState, event.messageId) }
                is ChatEvent.Open -> go(nav, scope, snackbar, event.route)
                // Scroll requests are launched in a child coroutine, so the collector keeps taking
                // events during the wait of up to two seconds.
                ChatEvent.FocusInput -> {
                    // requestFocus throws when the requester is not attached to a focus target,
                    // for example while the composer is hidden. runCatching keeps that from ending
                    // event collection.
                    runCatching { inputFocus.requestFocus() }
                    keyboard?.show()
                }
            }
        }
    }
    // Keyed on both the list state and the model, so it restarts if either is replaced.
    LaunchedEffect(listState, model) { observeNearTop(listState, model) }
    // model.onStart runs on every lifecycle start. The returned result is built from the model for
    // the stop or dispose side.
    LifecycleStartEffect(model) { model.onStart(); ChatStopOrDisposeResult(model) }

    val onBack: () -> Unit = { nav.popBackStack() }
    // Reads uiState at tap time, so the info screen gets the chat's current title and avatar
    // rather than values captured at composition.
    val onOpenProfile: () -> Unit = {
        val info = uiState.value.info
        go(nav, scope, snackbar, ChatInfoRoute(info.chatId, info.title, info.peerId, info.type, info.systemKey, info.avatarUrl))
    }
    // Provides the pending-call holder, gallery host and quote context to descendants. The
    // pending-call local carries the same holder the launcher callback reads.
    CompositionLocalProvider(
        LocalPendingCall provides pendingCall,
        LocalChatGalleryHost provides galleryHost,
        LocalChatQuoteContext122 provides quoteContext,
    ) {
        Box(Modifier.fillMaxSize()) {
            // The bubble radius is fixed at 18. The search callback only sets the search flag to
            // true.
            chatScreenScaffold(
                listState, uiState, sheet, dialog, model, onBack, onOpenProfile, uiState.value.info, nav, scope,
                context, permissionLauncher, { searchActive.value = true }, searchActive, menuExpanded, snackbar,
                anchorRect, voiceRecorder, inputFocus, pendingAttachment, keyboard, focus, mediaViewerId, colorScheme,
                galleryHost, quoteContext, actions, highlightedIndex, bubbleColors, 18f, imeVisible,
            )
            // The snackbar host is drawn over the scaffold, centred and lifted 96 dp from the
            // bottom edge.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
        }
        // The report lambda starts a message report. A blank sender name is passed as null.
        ChatSheets(model, uiState.value, sheet, dialog, snackbar, scope) { m ->
            reportVm.start(ReportTarget(ReportTargetType.Message, m.id, m.senderId, m.senderName.takeIf { it.isNotBlank() }))
        }
        ReportFlowHost(reportVm) { showSnack(scope, snackbar, it) }
        // Dialogs are composed outside the Box, after the sheets and the report host.
        ChatDialogs(model, uiState.value, dialog, nav, context, permissionLauncher, pendingCall)
        val messageInfo by model.messageInfo.collectAsStateWithLifecycle()
        // The BackHandler exists only while message info is open, so back closes the info screen
        // instead of popping the chat.
        messageInfo?.let { info ->
            BackHandler(onBack = model::closeMessageInfo)
            // The time zone and current instant come from the model's gw and are given to the info
            // screen.
            MessageInfoScreen(info, bubbleColors, model.gw.zone(), java.time.Instant.ofEpochMilli(model.gw.nowMs()), model::closeMessageInfo)
        }
    }
}

/** Bubble colours from the theme and the palette, each readable on its background. */
@Composable
internal fun rememberBubbleColors(): BubbleColors {
    // Recomputed only when the colour scheme or the app palette changes. The meta colours ask
    // ChatColors for a contrast of 3.0 against their bubble background, while the other tones use
    // the helper's default.
    val scheme = MaterialTheme.colorScheme
    val palette = LocalAppPalette.current
    return remember(scheme, palette) {
        val mineBg = scheme.primaryContainer
        val otherBg = scheme.surfaceContainerHigh
        BubbleColors(
            mineBackground = mineBg,
            mineText = scheme.onPrimaryContainer,
            mineMeta = ChatColors.toneWithContrast(scheme.onPrimaryContainer.copy(alpha = 0.7f), mineBg, 3.0),
            mineAccent = ChatColors.toneWithContrast(scheme.primary, mineBg),
            read = ChatColors.tickRead(palette, mineBg, palette.isDark),
            failed = ChatColors.toneWithContrast(scheme.error, mineBg),
            otherBackground = otherBg,
            otherText = scheme.onSurface,
            otherMeta = ChatColors.toneWithContrast(scheme.onSurfaceVariant, otherBg, 3.0),
            otherBorder = scheme.outlineVariant,
            otherAccent = ChatColors.toneWithContrast(scheme.primary, otherBg),
            otherRead = ChatColors.tickRead(palette, otherBg, palette.isDark),
            mineTick = ChatColors.tick(palette, mineBg, scheme.onPrimaryContainer),
        )
    }
}

private fun readChatUiState(state: State<ChatUiState>): ChatUiState = state.value

private fun currentUiState(state: State<ChatUiState>): ChatUiState = state.value

private fun readMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setSheet(state: MutableState<ChatSheet?>, value: ChatSheet?) { state.value = value }

private fun setDialog(state: MutableState<ChatDialog?>, value: ChatDialog?) { state.value = value }

private fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setPendingAction(state: MutableState<() -> Unit>, action: () -> Unit) { state.value = action }

private fun navigateTo(controller: NavHostController, scope: CoroutineScope, snackbar: SnackbarHostState, route: Any) =
    go(controller, scope, snackbar, route)

/**
 * The three menu actions are bound model references for pinning, muting and adding people.
 */
private fun chatMenuAction1(model: ChatViewModel): () -> Unit = model::togglePinned

private fun chatMenuAction2(model: ChatViewModel): () -> Unit = model::toggleMuted

private fun chatMenuAction3(model: ChatViewModel): () -> Unit = model::openAddPeople

/** The selection bar's leading action: leave selection. */
private fun selectionCopyAction(model: ChatViewModel): () -> Unit = model::exitSelection

/** The top bar: the selection bar while selecting, the chat's bar otherwise. */
@Composable
private fun chatScreenTopBar(
    model: ChatViewModel,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    info: ChatInfo,
    navController: NavHostController,
    scope: CoroutineScope,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onSearch: () -> Unit,
    searchActive: MutableState<Boolean>,
    uiState: State<ChatUiState>,
    sheet: MutableState<ChatSheet?>,
    dialog: MutableState<ChatDialog?>,
    menuExpanded: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    anchorRect: MutableState<IntRect?>,
) {
    // Stacks the bar and its optional strips top to bottom in a fixed order: bar, pinned message,
    // ongoing call, seeking, moderation hint, family hub row.
    val state = readChatUiState(uiState)
    Column {
        // LocalPendingCall.current is the holder ChatScreen provides, so calls parked from the top
        // bar reach the same launcher callback.
        chatScreenContent(
            model, onBack, onOpenProfile, info, navController, scope, context, permissionLauncher,
            { model.onPinnedBarTap() }, searchActive, uiState, sheet, dialog, menuExpanded, snackbar, LocalPendingCall.current,
        )
        // Only the pin chosen for display is shown. Unpinning is offered only when the state
        // allows pinning that message.
        state.shownPin?.let { pin ->
            PinnedBar(
                pin = pin,
                index = state.pinIndex,
                total = state.pins.size,
                canUnpin = state.canPin(pin.message),
                onGo = { model.onPinnedBarTap() },
                onUnpin = { model.unpin(pin.message) },
            )
        }
        // Joining uses the banner's own video flag, so the call type matches the ongoing call.
        if (state.callBanner) {
            OngoingCallBannerContent(onJoin = { model.startCall(state.callBannerVideo) }, isVideo = state.callBannerVideo, scheme = MaterialTheme.colorScheme)
        }
        if (state.seeking) SeekingBanner()
        if (state.info.isModerated) ModerationHint(state.info, state.isAdmin)
        // hubRoute may return null for an item. In that case the tap does nothing.
        if (state.hub.isNotEmpty()) FamilyHubRow(state.hub) { item -> hubRoute(item, state.info)?.let { go(navController, scope, snackbar, it) } }
    }
}

/** The feed and the composer under the top bar. */
@Composable
private fun chatScreenBodyContent(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    uiState: State<ChatUiState>,
    model: ChatViewModel,
    info: ChatInfo,
    voiceRecorder: VoiceRecorderState,
    inputFocus: FocusRequester,
    pendingAttachment: MutableState<Attachment?>,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    mediaViewerId: MutableState<String?>,
    dialog: MutableState<ChatDialog?>,
    anchorRect: MutableState<IntRect?>,
    navController: NavHostController,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    colorScheme: ColorScheme,
    galleryHost: ChatGalleryHost,
    quoteContext: ChatQuoteContext122,
    listState: LazyListState,
    actions: BubbleActions,
    highlightedIndex: MutableIntState,
    bubbleColors: BubbleColors,
    bubbleRadius: Float,
    imeVisible: State<Boolean>,
    padding: PaddingValues,
) {
    // The emoji and games flags are local to the body and reset whenever the body leaves the
    // composition.
    val state = readChatUiState(uiState)
    var showEmoji by remember { mutableStateOf(false) }
    var showGames by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(padding)) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Bubbles are capped at 82% of the feed width. For example, a 400 dp wide feed allows
            // 328 dp.
            val maxBubbleWidth = maxWidth * 0.82f
            // Built the same way as rowsState in ChatScreen, so list indexes and scroll targets
            // agree.
            val rows = if (state.typers.isEmpty()) state.rows else listOf(ChatRow.Typing(state.typers)) + state.rows
            // reverseLayout anchors index 0 at the bottom, so new rows appear at the bottom and
            // scrolling to item 0 returns to the newest.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(top = 6.dp, bottom = 12.dp),
                reverseLayout = true,
            ) {
                // Rows are keyed by row.key, so scroll position and item state follow the same row
                // when rows are inserted above or below.
                items(rows, key = { it.key }) { row ->
                    when (row) {
                        is ChatRow.Day -> DayHeader(row, state.selectionMode, actions)
                        // A message I reported shows only the placeholder.
                        is ChatRow.Message -> if (ReportKeys.key(ReportTargetType.Message, row.message.id) in quoteContext.hidden) ReportedMessagePlaceholder() else MessageRowItem(
                            row = row,
                            info = state.info,
                            myId = state.me?.id,
                            selecting = state.selectionMode,
                            highlighted = state.highlightOn && row.message.id == state.highlightId,
                            colors = bubbleColors,
                            maxBubbleWidth = maxBubbleWidth,
                            actions = actions,
                        )
                        is ChatRow.Typing -> TypingRow(row, bubbleColors, !state.info.direct)
                        // The loader is the last row, so under reverseLayout it appears at the top
                        // while older messages load.
                        ChatRow.Loader -> OlderLoader()
                    }
                }
            }
            // Drawn after the list in the same BoxWithConstraints, so the sticky day header
            // overlays the feed's top.
            StickyDay(rows, listState, state.selectionMode, actions)
            // The new-message count is always 0 here, so the badge never shows. A click animates
            // to item 0, the bottom of the feed.
            ScrollDownButton(
                listState = listState,
                newCount = 0,
                onClick = { scope.launch { listState.animateScrollToItem(0) } },
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
            )
            // The latest-messages spinner floats 12 dp below the top edge of the feed.
            if (state.showLatestLoader) LatestMessagesLoader(Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
        }
        // Read-only chats get no bottom area at all, so the feed takes the full height.
        if (!state.info.readOnly) {
            BottomArea(
                model = model,
                state = state,
                recorder = voiceRecorder,
                showEmoji = showEmoji,
                inputFocus = inputFocus,
                onToggleEmoji = {
                    showEmoji = !showEmoji
                    if (showEmoji) keyboard?.hide() else runCatching { inputFocus.requestFocus() }
                },
                onInputFocused = { showEmoji = false },
                onGames = { showGames = true },
            )
        }
    }
    // Composed outside the Column, so the games sheet does not take up layout space in the screen.
    // Inviting also closes it.
    if (showGames) {
        ChatGamesSheet(
            chatId = info.chatId,
            myId = state.me?.id,
            chatTitle = info.title,
            direct = info.direct,
            canCall = info.canCall,
            onInvite = { game -> model.inviteToGame(game); showGames = false },
            onClose = { showGames = false },
        )
    }
}

/** «Редактирование» над полем ввода; нажатие отменяет правку. */
@Composable
private fun EditBanner(onClick: () -> Unit) {
    // The edit banner has no second line of text.
    ComposerBanner(XionIcons.edit, "Редактирование", null, onClick)
}

/** Сообщение, на которое отвечают, над полем ввода; нажатие отменяет ответ. */
@Composable
private fun ReplyPreview(message: ChatMessage, onClick: () -> Unit) {
    // A blank sender name falls back to a fixed label. The second line is the message preview.
    ComposerBanner(XionIcons.replyOutlined, message.senderName.ifBlank { "Ответ" }, ChatPins.preview(message), onClick)
}

/**
 * Shared banner for edit and reply. The title colour is contrast-checked against
 * surfaceContainerHigh, the same colour the Surface fills with.
 */
@Composable
private fun ComposerBanner(icon: ImageVector, title: String, text: String?, onCancel: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(color = scheme.surfaceContainerHigh, modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.labelLarge, color = ChatColors.toneWithContrast(scheme.primary, scheme.surfaceContainerHigh), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (text != null) Text(text, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onCancel) { Icon(XionIcons.close, contentDescription = "Отменить") }
        }
    }
}

/** The composer: text field with attach and camera, and send or voice on the right. */
@Composable
private fun InputRowWithLauncher(
    model: ChatViewModel,
    inputFocus: FocusRequester,
    showEmoji: Boolean,
    onToggleEmoji: () -> Unit,
    onInputFocused: () -> Unit,
    recorder: VoiceRecorderState,
    state: ChatUiState,
    onAttach: () -> Unit,
    onCamera: () -> Unit,
    attachEnabled: Boolean,
) {
    // Mention members are collected with plain collectAsState, so they keep updating while the
    // screen is stopped.
    val members by model.mentions.members.collectAsState()
    val value = model.input
    ChatComposerBar(
        value = value,
        onValueChange = model::onInputChange,
        inputFocus = inputFocus,
        showEmoji = showEmoji,
        expanded = false,
        onAttach = { if (attachEnabled) onAttach() },
        onCamera = { if (attachEnabled) onCamera() },
        onToggleEmoji = onToggleEmoji,
        onInputFocused = onInputFocused,
        mentionMembers = members,
    ) {
        // Example: empty text while not editing shows the voice button. Once editing, the send
        // button stays even if the text is cleared, and its description switches from send to
        // save.
        if (value.text.isBlank() && state.editing == null) {
            VoiceRecordButton(recorder, enabled = attachEnabled)
        } else {
            IconButton(onClick = model::send) {
                Icon(XionIcons.send, contentDescription = if (state.editing != null) "Сохранить" else "Отправить", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** The dialog [dialog] holds: delete confirmation, the author's card, call back. */
@Composable
private fun ChatDialogs(
    model: ChatViewModel,
    state: ChatUiState,
    dialog: MutableState<ChatDialog?>,
    nav: NavHostController,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingCall: MutableState<() -> Unit>,
) {
    val close = { dialog.value = null }
    // The dialog state is cleared before confirmDelete or the call flow runs, so the dialog closes
    // whatever those calls do next. A null state shows nothing.
    when (val current = readDialog(dialog)) {
        null -> Unit
        is ChatDialog.DeleteSelected -> AlertDialog(
            onDismissRequest = close,
            title = { Text(current.plan.title) },
            text = { Text(current.plan.text) },
            confirmButton = {
                TextButton(onClick = { close(); model.confirmDelete(current.plan) }) {
                    Text("Удалить", color = ChatColors.toneWithContrast(MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.surfaceContainerHigh))
                }
            },
            dismissButton = { TextButton(onClick = close) { Text("Отмена") } },
        )
        is ChatDialog.Card -> UserCardDialog(userId = current.senderId, onDismiss = close)
        is ChatDialog.CallBack -> AlertDialog(
            onDismissRequest = close,
            title = { Text(if (current.video) "Видеозвонок" else "Звонок") },
            text = { Text("Позвонить: ${state.info.title}?") },
            confirmButton = {
                TextButton(onClick = {
                    close()
                    withCallPermissions(permissionLauncher, context, pendingCall, current.video) { model.startCall(current.video) }
                }) { Text("Позвонить") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Отмена") } },
        )
    }
}

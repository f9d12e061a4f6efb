/*
 * Shows the call log. CallsLogScreen collects the view model's UiState and passes it to
 * CallsLogBody, which picks an error, loading, empty or list view. CallsList asks for more pages
 * as the user scrolls near the end, and CallRow098 draws each entry. Tapping a callable entry
 * opens a confirmation dialog; confirming runs startCall, which either calls at once or first
 * requests runtime permissions and places the call from the launcher callback. Opening a chat sets
 * a flag, so that missed calls are refreshed on the next ON_RESUME.
 */
package ru.garsario.garsario.feature.calls.log

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FadingMenuHeader100
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.LocalMenuContentPadding100
import ru.garsario.garsario.ui.motion.MenuPullToRefresh100
import ru.garsario.garsario.ui.motion.SolidScreenGlassRoot093
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.TopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Rows left before the end at which the next page is requested. With 30 list items, loading starts
 * once the last visible index reaches 25.
 */
private const val LOAD_AHEAD_ITEMS = 5

/**
 * Base red for missed incoming calls. It is never drawn directly: CallRow098 first runs it through
 * accessibleTone against the screen background.
 */
private val MissedRed = Color(0xFFF44336)

/**
 * When embedded is true (shown inside tabs), the back button is hidden, Scaffold window insets are
 * zeroed, and 128dp is added below both the snackbar and the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallsLogScreen(
  nav: NavHostController,
  vm: CallsLogViewModel = hiltViewModel(),
  embedded: Boolean = false,
) {
  // Lifecycle-aware collection, so the state is not collected while the screen is below STARTED.
  val state by vm.state.collectAsStateWithLifecycle()
  val context = LocalContext.current
  val snackbarHost = remember { SnackbarHostState() }
  val scope = rememberCoroutineScope()

  // Звонок, ожидающий подтверждения в диалоге.
  var confirmCall by remember { mutableStateOf<CallLogEntry?>(null) }
  // Звонок, ожидающий ответа на запрос разрешений.
  var callAfterPermission by remember { mutableStateOf<CallLogEntry?>(null) }
  // Выставляется при переходе в чат: по возвращении обновляем пропущенные.
  var returnedFromChatRefresh by remember { mutableStateOf(false) }
  // Resumes the call that was parked in callAfterPermission. With nothing parked it does nothing.
  // The field is cleared before acting, so a later result cannot redial the same entry. Any denied
  // permission shows the snackbar instead of calling.
  val microphonePermission = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) { granted ->
    val pending = callAfterPermission ?: return@rememberLauncherForActivityResult
    callAfterPermission = null
    // An empty result map counts as all granted, because all on an empty collection returns true.
    if (granted.values.all { it }) {
      vm.call(pending)
    } else {
      scope.launch { snackbarHost.showSnackbar("Чтобы позвонить, нужен доступ к микрофону") }
    }
  }
  // ON_RESUME also fires on the first resume, but the flag is false then, so the refresh runs only
  // after openChat has navigated away and the user comes back.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    if (returnedFromChatRefresh) {
      returnedFromChatRefresh = false
      vm.refreshMissed()
    }
  }

  // The flag is set before navigating, so the resume that follows the return from the chat
  // refreshes missed calls. A null chatTitle falls back to "Чат".
  fun openChat(entry: CallLogEntry) {
    returnedFromChatRefresh = true
    nav.navigate(
      ChatRoute(
        entry.chatId,
        entry.chatTitle ?: "Чат",
        entry.peerId,
        entry.chatType,
        entry.systemKey,
        entry.chatAvatarUrl,
      ),
    )
  }

  // Без нужных разрешений сначала спрашиваем их, звонок начнётся из колбэка лаунчера.
  fun startCall(entry: CallLogEntry) {
    // A video call also needs the camera; an audio call needs only the microphone.
    val permissions =
      if (entry.video) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
      } else {
        arrayOf(Manifest.permission.RECORD_AUDIO)
      }
    // The first missing permission launches a request for the whole set, not only the missing
    // ones, and returns. vm.call then runs only from the launcher callback, and only if everything
    // is granted.
    for (permission in permissions) {
      if (!granted(context, permission)) {
        callAfterPermission = entry
        microphonePermission.launch(permissions)
        return
      }
    }
    vm.call(entry)
  }

  // The same background colour is used as the Scaffold container and as the contrast base in
  // CallRow098, so the row tones are tuned to the colour actually drawn.
  SolidScreenGlassRoot093 {
    val background = callsLogBackground098()
    Scaffold(
      topBar = {
        FadingMenuHeader100 {
          TopAppBar(
            title = { Text("Журнал") },
            navigationIcon = {
              // В табах кнопка «назад» не нужна.
              if (!embedded) {
                IconButton(onClick = { nav.popBackStack() }) {
                  Icon(XionIcons.arrowBack, contentDescription = "Назад")
                }
              }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
          )
        }
      },
      snackbarHost = {
        SnackbarHost(
          snackbarHost,
          modifier = Modifier.padding(bottom = if (embedded) 128.dp else 0.dp),
        )
      },
      containerColor = background,
      contentWindowInsets = if (embedded) WindowInsets(0) else ScaffoldDefaults.contentWindowInsets,
    ) { padding ->
      CompositionLocalProvider(
        LocalMenuContentPadding100 provides PaddingValues(
          top = padding.calculateTopPadding(),
          bottom = padding.calculateBottomPadding() + if (embedded) 128.dp else 0.dp,
        ),
      ) {
        // Scaffold padding is not applied here. It is handed down through
        // LocalMenuContentPadding100, and CallsList applies it as list contentPadding, so rows can
        // scroll under the bars.
        Box(Modifier.fillMaxSize()) {
          // Retry and pull-to-refresh both call refreshMissed. A tap on a non-callable entry opens
          // the chat; a tap on a callable one opens the confirmation dialog. A long press always
          // opens the chat.
          CallsLogBody(
            state = state,
            onRetry = vm::refreshMissed,
            onRefresh = vm::refreshMissed,
            onLoadMore = vm::loadMore,
            onTap = { entry ->
              if (!entry.callable) openChat(entry) else confirmCall = entry
            },
            onLongPress = ::openChat,
          )
        }
      }
    }
  }
  // The dialog is shown while confirmCall is set. Confirm clears it before startCall, so the
  // dialog closes even when a permission prompt follows. Cancel and outside dismissal only clear
  // it.
  confirmCall?.let { entry ->
    AlertDialog(
      onDismissRequest = { confirmCall = null },
      confirmButton = {
        Button(
          onClick = {
            confirmCall = null
            startCall(entry)
          },
        ) {
          Icon(if (entry.video) XionIcons.videocam else XionIcons.call, contentDescription = null)
          Spacer(Modifier.width(8.dp))
          Text("Позвонить", style = MaterialTheme.typography.titleMedium)
        }
      },
      dismissButton = { TextButton(onClick = { confirmCall = null }) { Text("Отмена") } },
      title = { Text(entry.confirmTitle) },
      text = { Text(entry.confirmText) },
    )
  }
}

/**
 * One call entry: avatar, title, direction icon with subtitle, an optional caller line, a
 * timestamp, and a call button for callable entries. The whole row gets a single content
 * description, and its click labels depend on entry.callable.
 */
@Composable
fun CallRow098(
  row: CallLogRow098,
  onTap: () -> Unit,
  onLongPress: () -> Unit,
) {
  val entry = row.entry
  val colors = MaterialTheme.colorScheme
  // Серый вторичного текста, подтянутый до читаемого контраста с фоном.
  val dimmed = accessibleTone(
    Color(if (colors.surface.luminance() < 0.5f) 0xFF8E8E93 else 0xFF6D6D72),
    callsLogBackground098(),
  )
  // Missed red is adjusted against the same background as the dimmed grey, so a missed title stays
  // readable in both light and dark themes.
  val missed = accessibleTone(MissedRed, callsLogBackground098())
  // Spoken row description: title "A", status "S" and subtitle "T" give "A, S, T".
  val status =
    buildString {
      append(entry.title)
      append(", ")
      append(entry.statusText)
      append(", ")
      append(row.subtitle)
    }
  // The two avatar words are passed to UserAvatar with the second word before the first.
  val (avatarFirst, avatarSecond) = entry.avatarWords
  // Only direct chats without a systemKey pass a userId to the avatar and allow badges; for every
  // other chat, userId is null and badges are off.
  val directPeer = entry.isDirect && entry.systemKey == null
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .combinedClickable(
          onClickLabel = if (entry.callable) "Позвонить" else "Открыть переписку",
          onLongClickLabel = "Открыть переписку",
          onLongClick = onLongPress,
          onClick = onTap,
        )
        .semantics { contentDescription = status }
        .padding(horizontal = 16.dp, vertical = 15.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The person fallback icon is used only when the title is exactly "Без имени".
    UserAvatar(
      entry.chatAvatarUrl,
      avatarSecond,
      avatarFirst,
      size = 46.dp,
      fallbackIcon = if (entry.title == "Без имени") XionIcons.person else null,
      background = Color(0xFF48405F),
      foregroundOverride = Color.White,
      userId = if (directPeer) entry.peerId else null,
      badgesEligible = directPeer,
    )
    Spacer(Modifier.width(14.dp))
    Column(Modifier.weight(1f)) {
      Text(
        entry.title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = if (entry.missedIncoming) missed else colors.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(3.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon depends only on entry.outgoing: made for outgoing calls, received for
        // everything else, including missed calls.
        Icon(
          imageVector = if (entry.outgoing) XionIcons.callMade else XionIcons.callReceived,
          contentDescription = null,
          modifier = Modifier.size(17.dp),
          tint = dimmed,
        )
        Spacer(Modifier.width(3.dp))
        Text(
          row.subtitle,
          style = MaterialTheme.typography.bodyMedium,
          color = dimmed,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
      }
      // The caller line appears only when the entry sets showCaller; its text is built by
      // CallsLogTexts.caller.
      if (entry.showCaller) {
        Text(
          CallsLogTexts.caller(entry.callerName),
          style = MaterialTheme.typography.bodyMedium,
          color = dimmed,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.padding(top = 2.dp),
        )
      }
    }
    Spacer(Modifier.width(8.dp))
    // The timestamp uses the same chat-list formatting, HumanDate.chatListStamp.
    Text(
      HumanDate.chatListStamp(entry.createdAt),
      style = MaterialTheme.typography.labelMedium,
      color = dimmed,
      maxLines = 1,
    )
    // The button runs the same onTap as the row, so it also goes through the confirmation dialog.
    // Its 48dp size keeps a minimum touch target.
    if (entry.callable) {
      Spacer(Modifier.width(10.dp))
      IconButton(
        onClick = onTap,
        modifier = Modifier.size(48.dp),
        colors =
          IconButtonDefaults.iconButtonColors(
            containerColor = colors.surfaceVariant.copy(alpha = 0.55f),
            contentColor = colors.primary,
          ),
      ) {
        Icon(
          imageVector = if (entry.video) XionIcons.videocam else XionIcons.call,
          contentDescription = (if (entry.video) "Видеозвонок: " else "Аудиозвонок: ") + entry.title,
          modifier = Modifier.size(25.dp),
        )
      }
    }
  }
}

/**
 * Single source for the log background, so the Scaffold container and the contrast checks cannot
 * drift apart.
 */
@Composable
fun callsLogBackground098(): Color = MaterialTheme.colorScheme.background

/**
 * Checks run in order: error, then loading, then empty, then list. An error hides existing items,
 * and loading hides them too. The empty view still sits inside pull-to-refresh, so it can be
 * refreshed.
 */
@Composable
fun CallsLogBody(
  state: CallsLogViewModel.UiState,
  onRetry: () -> Unit,
  onRefresh: () -> Unit,
  onLoadMore: () -> Unit,
  onTap: (CallLogEntry) -> Unit,
  onLongPress: (CallLogEntry) -> Unit,
) {
  when {
    state.error != null -> {
      Message(
        icon = XionIcons.wifiOff,
        title = "Журнал не открылся",
        text = state.error,
        action = {
          Button(
            onClick = onRetry,
            contentPadding = PaddingValues(horizontal = 32.dp, vertical = 16.dp),
          ) { Text("Повторить") }
        },
      )
    }
    state.loading -> {
      Message(
        icon = XionIcons.hourglassTop,
        title = "Загружаем…",
        text = "Это займёт пару секунд",
        spinner = true,
      )
    }
    state.items.isEmpty() -> {
      MenuPullToRefresh100(
        isRefreshing = state.refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
      ) {
        Message(
          icon = XionIcons.call,
          title = "Журнал пуст",
          text = "Звонки, пропущенные и исходящие, появятся здесь",
        )
      }
    }
    else -> {
      MenuPullToRefresh100(
        isRefreshing = state.refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
      ) {
        CallsList(state, onLoadMore, onTap = onTap, onLongPress = onLongPress)
      }
    }
  }
}

/**
 * A paged list of rows, built from state.items, with a spinner footer while hasMore is true.
 */
@Composable
private fun CallsList(
  state: CallsLogViewModel.UiState,
  onLoadMore: () -> Unit,
  onTap: (CallLogEntry) -> Unit,
  onLongPress: (CallLogEntry) -> Unit,
) {
  val listState = rememberLazyListState()
  // Rows are rebuilt only when the items list instance changes, not on every recomposition.
  val groupedItems = remember(state.items) { callsLogRows098(state.items) }

  // Просим следующую страницу, когда до конца списка остаётся LOAD_AHEAD_ITEMS строк.
  LaunchedEffect(listState, state.nextBefore) {
    // Emits the total item count once the last visible index is within LOAD_AHEAD_ITEMS of the
    // end, and -1 otherwise. Example: total 20 with last visible 16 gives 16 ≥ 15, so it emits 20;
    // last visible 10 emits -1. An empty layout emits 0, which the collector ignores.
    // distinctUntilChanged allows one request per total, and the effect restarts when nextBefore
    // changes.
    snapshotFlow {
      val info = listState.layoutInfo
      val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
      if (last >= info.totalItemsCount - LOAD_AHEAD_ITEMS) info.totalItemsCount else -1
    }.distinctUntilChanged()
      .collect { total ->
        if (total > 0 && state.hasMore) {
          // hasMore is read from the state captured when the effect last started, since the effect
          // is keyed only on listState and nextBefore.
          onLoadMore()
        }
      }
  }

  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    state = listState,
    contentPadding =
      PaddingValues(
        top = LocalMenuContentPadding100.current.calculateTopPadding(),
        bottom = 24.dp + LocalMenuContentPadding100.current.calculateBottomPadding(),
      ),
  ) {
    // Keys come from entry.id, so ids must be unique; LazyColumn throws on duplicate keys.
    itemsIndexed(groupedItems, key = { _, row -> row.entry.id }) { _, row ->
      CallRow098(row, onTap = { onTap(row.entry) }, onLongPress = { onLongPress(row.entry) })
    }
    // The footer counts toward totalItemsCount, so it is included in the threshold calculation
    // above.
    if (state.hasMore) {
      item(key = "more") {
        Box(
          Modifier
            .fillMaxWidth()
            .padding(16.dp),
          contentAlignment = Alignment.Center,
        ) {
          CircularProgressIndicator()
        }
      }
    }
  }
}

/**
 * A centred status block. With fill, it takes the whole size and scrolls vertically; without fill,
 * it takes only the width. A spinner replaces the icon, and the optional action gets a 48dp
 * minimum height.
 */
@Composable
internal fun Message(
  icon: ImageVector,
  title: String,
  text: String,
  spinner: Boolean = false,
  fill: Boolean = true,
  action: (@Composable () -> Unit)? = null,
) {
  val colors = MaterialTheme.colorScheme
  Box(
    modifier = if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier
        .then(if (fill) Modifier.verticalScroll(rememberScrollState()) else Modifier)
        .padding(32.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      if (spinner) {
        CircularProgressIndicator(Modifier.padding(bottom = 20.dp))
      } else {
        Icon(
          icon,
          contentDescription = null,
          modifier = Modifier.size(64.dp),
          tint = colors.primary.copy(alpha = 0.45f),
        )
      }
      Spacer(Modifier.height(16.dp))
      Text(
        title,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        color = colors.onSurfaceVariant,
        textAlign = TextAlign.Center,
      )
      if (action != null) {
        Spacer(Modifier.height(24.dp))
        Box(Modifier.heightIn(min = 48.dp)) { action() }
      }
    }
  }
}

/**
 * Maps each of the four call directions to its icon; the when expression covers every case.
 */
private val CallDirection.icon: ImageVector
  get() =
    when (this) {
      CallDirection.Made -> XionIcons.callMade
      CallDirection.Received -> XionIcons.callReceived
      CallDirection.Missed -> XionIcons.callMissed
      CallDirection.MissedOutgoing -> XionIcons.callMissedOutgoing
    }

/**
 * True only when the context holds the given runtime permission right now.
 */
private fun granted(context: Context, permission: String): Boolean =
  ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

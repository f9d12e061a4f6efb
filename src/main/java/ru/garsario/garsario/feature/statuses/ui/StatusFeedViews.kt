/*
 * Provides the status feed screens: a vertical pager that plays one status per page under progress
 * bars, a three-column tile grid with pull-to-refresh and paging, and shared empty, error and
 * loading states. The pager reports its settled page, jumps to a focused status and preloads media
 * for the settled item and the next two. It sends every advance (end of playback, next story, next
 * author) through one navigate function guarded by a navigating flag. Under author navigation,
 * swipes and pull-to-refresh are off and StatusNavigation114 picks each target. The grid asks for
 * more once a visible tile is among the last four.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.media.StatusMediaKind114
import ru.garsario.garsario.feature.statuses.media.StatusMediaRequest114
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalMenuContentPadding100

private val retryButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

/**
 * Вертикальный пейджер ленты статусов с прогресс-барами сверху.
 */
@Composable
fun StatusFeedPager(
    items: List<StatusItem>,
    initialPage: Int,
    focusId: String?,
    onFocused: () -> Unit,
    allowed: Boolean,
    muted: Boolean,
    photoSeconds: Int,
    ttlHours: Int,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onSettled: (Int) -> Unit,
    actions: StatusActions,
    onEnd: () -> Unit = {},
    pageContent: (@Composable (
        item: StatusItem,
        settled: Boolean,
        allowed: Boolean,
        goNext: () -> Boolean
    ) -> Unit)? = null,
    /** Переход к следующему автору; возвращает true, если переход состоялся. */
    onNextAuthor: (() -> Boolean)? = null,
    authorNavigation: Boolean = onNextAuthor != null,
) {
    // The initial page is clamped to the item count through StatusFeedOps. The page count lambda
    // reads items.size each time, so the pager follows a growing list.
    val pagerState = rememberPagerState(
        initialPage = StatusFeedOps.clampPage(initialPage, items.size),
        pageCount = { items.size }
    )
    // Latest-value holders: navigate and the effects built inside the pager read these, so they
    // see current items, flags and callbacks without being recreated or restarted.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val onSettledNow by androidx.compose.runtime.rememberUpdatedState(onSettled)
    val currentAllowed by androidx.compose.runtime.rememberUpdatedState(allowed)
    val currentOnEnd by androidx.compose.runtime.rememberUpdatedState(onEnd)
    val currentActions by androidx.compose.runtime.rememberUpdatedState(actions)
    val currentItems by androidx.compose.runtime.rememberUpdatedState(items)
    val currentOnNextAuthor by androidx.compose.runtime.rememberUpdatedState(onNextAuthor)
    // Set while an advance is in flight. It blocks another advance and makes every page report not
    // settled, so the player gets active false until the move ends.
    var navigating by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // The media runtime comes from a composition local and may be null, in which case no
    // preloading happens; the preloader is remembered per runtime and scope.
    val mediaRuntime = LocalStoryMedia114.current
    val mediaOwner = mediaRuntime?.captureOwner()
    val mediaPreloader = androidx.compose.runtime.remember(mediaRuntime, scope) {
        mediaRuntime?.preloader(scope)
    }
    // Reruns when the settled page, the list, the allowed flag, the preloader or the owner
    // changes. Each run first cancels earlier preloading. Then, when allowed and the settled item
    // has media, it replaces the owner's work with that item plus up to two following ones.
    androidx.compose.runtime.LaunchedEffect(
        mediaPreloader,
        mediaOwner,
        items,
        pagerState.settledPage,
        allowed
    ) {
        // No request is made for a status without an audience or without a media url from
        // AppConfig; photos use the Photo kind and everything else the VideoPrefix kind.
        fun request(item: StatusItem): StatusMediaRequest114? {
            if (item.audience == null) return null
            val url = AppConfig.mediaUrl(item.videoUrl) ?: return null
            return StatusMediaRequest114(
                url,
                if (item.isPhoto) StatusMediaKind114.Photo else StatusMediaKind114.VideoPrefix
            )
        }
        mediaPreloader?.cancel()
        if (!allowed || mediaOwner == null) return@LaunchedEffect
        val page = pagerState.settledPage
        val item = items.getOrNull(page) ?: return@LaunchedEffect
        if (item.audience == null) return@LaunchedEffect
        val preloader = mediaPreloader ?: return@LaunchedEffect
        val currentRequest = request(item) ?: return@LaunchedEffect
        // Example: settled page 3 of 10 looks at items 4 and 5. Any without a request is dropped,
        // not replaced, so fewer than two neighbours may be sent.
        val neighbours = items.drop(page + 1)
            .take(2)
            .mapNotNull { request(it) }
        preloader.replace(mediaOwner, currentRequest, neighbours)
    }
    androidx.compose.runtime.DisposableEffect(mediaPreloader) {
        onDispose { scope.launch { mediaPreloader?.cancel() } }
    }

    // Сообщаем «замершую» страницу. Читаем settledPage, а не currentPage:
    // currentPage меняется до завершения анимации.
    androidx.compose.runtime.LaunchedEffect(pagerState) {
        // snapshotFlow emits the current settled page first and then each distinct change, so
        // onSettled also hears the starting page.
        androidx.compose.runtime.snapshotFlow { pagerState.settledPage }.collect { onSettledNow(it) }
    }

    // Фокусировка на статусе focusId: прыжок при входе и при смене списка.
    val onFocusedNow by androidx.compose.runtime.rememberUpdatedState(onFocused)
    // Reruns when the list changes, so a focus id missing from the current list can still be found
    // in a later one. The jump has no animation, and onFocused fires only after a match.
    androidx.compose.runtime.LaunchedEffect(pagerState, focusId, items) {
        if (focusId == null) return@LaunchedEffect
        val target = items.indexOfFirst { it.id == focusId }
        if (target < 0) return@LaunchedEffect
        if (pagerState.currentPage != target) pagerState.scrollToPage(target)
        onFocusedNow()
    }

    androidx.compose.foundation.layout.Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        StatusPagerContainer114(
            authorNavigation = authorNavigation,
            refreshing = refreshing,
            onRefresh = onRefresh
        ) {
            // With author navigation, user swipes are off and pages move only through navigate.
            // Keys fall back to a page_N string if the list no longer reaches that page.
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !authorNavigation,
                key = { page -> items.getOrNull(page)?.id ?: "page_$page" }
            ) { page ->
                val item = items.getOrNull(page) ?: return@VerticalPager

                // Переход к следующей странице или автору; false — переход сейчас невозможен.
                fun navigate(intent: StatusNavigation114.Intent): Boolean {
                    // canAdvance holds only on the page the pager rests on, with no scroll or
                    // earlier advance running. It also requires the latest list to still have this
                    // item's id at this index, so a page composed from an older list cannot
                    // advance.
                    val canAdvance = page == pagerState.settledPage && !pagerState.isScrollInProgress &&
                        !navigating && currentItems.getOrNull(page)?.id == item.id
                    // Author navigation leaves the choice to StatusNavigation114, using each
                    // item's author id. Otherwise a page that can advance while allowed goes to
                    // the next page, and the last page becomes NextAuthor: with 5 items, page 2
                    // gives Page(3) and page 4 gives NextAuthor.
                    val target: StatusNavigation114.Target = if (authorNavigation) {
                        StatusNavigation114.target(
                            currentItems.map { it.author.id },
                            page,
                            intent,
                            canAdvance,
                            currentAllowed
                        )
                    } else if (canAdvance && currentAllowed) {
                        val next = page + 1
                        if (next < currentItems.size) StatusNavigation114.Target.Page(next)
                        else StatusNavigation114.Target.NextAuthor
                    } else {
                        StatusNavigation114.Target.None
                    }
                    if (target == StatusNavigation114.Target.None) return false
                    // Own statuses are marked viewed on every advance that has a target, before
                    // anything moves.
                    if (item.mine) currentActions.onViewed(item)
                    // With an author callback, NextAuthor is handed to the caller. The flag stays
                    // set during the call, and a thrown exception clears it before rethrowing so
                    // navigation is not left blocked.
                    if (target == StatusNavigation114.Target.NextAuthor && currentOnNextAuthor != null) {
                        navigating = true
                        val switched = try {
                            currentOnNextAuthor!!()
                        } catch (e: Throwable) {
                            navigating = false
                            throw e
                        }
                        if (switched) {
                            // Флаг снимается на следующем кадре после смены автора.
                            scope.launch {
                                try {
                                    androidx.compose.runtime.withFrameNanos { }
                                } finally {
                                    navigating = false
                                }
                            }
                            return switched
                        }
                        // A refused switch clears the flag at once and returns false.
                        navigating = false
                        return switched
                    }
                    // Page targets supply their index. Any other target goes through
                    // nextAuthorPage under author navigation; without author navigation it yields
                    // null, as for NextAuthor when no author callback is given.
                    val next: Int? = when {
                        target is StatusNavigation114.Target.Page -> target.index
                        authorNavigation -> StatusNavigation114.nextAuthorPage(
                            currentItems.map { it.author.id },
                            page
                        )
                        else -> null
                    }
                    navigating = true
                    if (next != null) {
                        // Clearing the flag in finally means a cancelled 320 ms scroll, for
                        // instance when the pager leaves composition, still unblocks navigation.
                        scope.launch {
                            try {
                                pagerState.animateScrollToPage(
                                    next,
                                    animationSpec = tween(durationMillis = 320, easing = EaseOut)
                                )
                            } finally {
                                navigating = false
                            }
                        }
                    } else {
                        // No page to move to counts as the end of the feed: onEnd runs right away
                        // and the advance still returns true.
                        currentOnEnd()
                        navigating = false
                    }
                    return true
                }

                val goNext: () -> Boolean = { navigate(StatusNavigation114.Intent.NextStory) }
                // settled decides whether a page plays; it uses the same test as canAdvance minus
                // the list check.
                val settled = page == pagerState.settledPage && !pagerState.isScrollInProgress && !navigating
                // A custom pageContent replaces the default player and gets the same settled flag
                // and goNext. The default player gets goNext as onFinished, so the end of playback
                // advances, and it receives the next-story and next-author callbacks only under
                // author navigation.
                if (pageContent != null) {
                    pageContent(item, settled, allowed, goNext)
                } else StatusPlayerPage(
                    item = item,
                    active = settled,
                    muted = muted,
                    allowed = allowed,
                    photoSeconds = photoSeconds,
                    ttlHours = ttlHours,
                    actionsBottom = ACTIONS_ABOVE_FAB,
                    onFinished = goNext,
                    onViewed = { actions.onViewed(item) },
                    onLike = { actions.onLike(item) },
                    onComments = { actions.onComments(item) },
                    onToggleMute = actions.onToggleMute,
                    onMenu = { actions.onMenu(item) },
                    onMenuBounds = actions.onMenuBounds,
                    onNextStory = if (authorNavigation) goNext else null,
                    onNextAuthor = if (authorNavigation) {
                        { navigate(StatusNavigation114.Intent.NextAuthor) }
                    } else null
                )
            }
        }
        // Прогресс-бары: отступ по статус-бару и небольшой зазор сверху.
        StatusProgressBars(
            count = items.size,
            page = pagerState.currentPage,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 0.dp)
        )
    }
}

/**
 * Without author navigation, the pager sits in a refresh box placed below the top bar.
 */
@Composable
private fun StatusPagerContainer114(
    authorNavigation: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    if (authorNavigation) {
        // При навигации по авторам pull-to-refresh не используется.
        Box(Modifier.fillMaxSize()) { content() }
    } else {
        StatusesRefreshBox(
            refreshing = refreshing,
            onRefresh = onRefresh,
            underTopBar = true,
            content = content
        )
    }
}

/**
 * Pull-to-refresh box whose indicator placement depends on underTopBar. False keeps the indicator
 * at the top edge; true pushes it below the menu's top padding when that is positive, and
 * otherwise below the status bar plus 56dp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusesRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    underTopBar: Boolean,
    content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit
) {
    val state = rememberPullToRefreshState()
    val topInset = LocalMenuContentPadding100.current.calculateTopPadding()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .then(
                        if (!underTopBar) Modifier
                        else if (topInset > 0.dp) Modifier.padding(top = topInset)
                        else Modifier.statusBarsPadding().padding(top = 56.dp)
                    )
            )
        },
        content = content
    )
}

/**
 * Draws nothing when StatusFeedOps.progressBars returns null. Bars with an index up to and
 * including done are bright and the rest dim, so done 2 of 5 bars lights bars 0, 1 and 2.
 * Semantics are cleared so accessibility services skip the row. The caller passes the pager's
 * currentPage, which changes during a swipe.
 */
@Composable
private fun StatusProgressBars(
    count: Int,
    page: Int,
    modifier: Modifier
) {
    val bars = StatusFeedOps.progressBars(count, page) ?: return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        repeat(bars.bars) { i ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 1.5.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        Color.White.copy(alpha = if (i <= bars.done) 0.95f else 0.35f)
                    )
            )
        }
    }
}

// =====================================================================
// Сетка статусов + общие состояния
// =====================================================================

@Composable
fun StatusGrid(
    items: List<StatusItem>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onOpen: (Int) -> Unit,
    onNearEnd: () -> Unit,
    bottomPadding: Dp
) {
    // The grid's own scroll state, also read by the near-end check below.
    val gridState = rememberLazyGridState()
    // Верхний отступ — под хедер меню.
    val headerTop = LocalMenuContentPadding100.current.calculateTopPadding()
    // Медиа в плитках активно, только пока экран в состоянии RESUMED.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Collected as Compose state, so tiles recompose with media switched on or off as the screen
    // leaves and re-enters RESUMED.
    val mediaEnabled = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Rebuilt whenever the item count changes, so it compares against the new size, and it reads
    // the grid layout, so it updates during scrolling. It becomes true once the last visible index
    // reaches one of the last four items: with 30 items, index 26 or above.
    val nearEnd = androidx.compose.runtime.remember(items.size) {
        androidx.compose.runtime.derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            items.isNotEmpty() && last >= items.size - 4
        }
    }
    val onNearEndState by androidx.compose.runtime.rememberUpdatedState(onNearEnd)
    // Keyed on the boolean, so onNearEnd fires when the value turns true; a size change that
    // leaves it true does not relaunch the effect.
    androidx.compose.runtime.LaunchedEffect(nearEnd.value) {
        if (nearEnd.value) onNearEndState()
    }
    StatusesRefreshBox(refreshing, onRefresh, underTopBar = false) {
        // Three fixed columns with 8dp gaps; the top padding clears the menu header and the bottom
        // adds the caller's bottomPadding.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(
                start = 8.dp,
                top = headerTop + 8.dp,
                end = 8.dp,
                bottom = 8.dp + bottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tiles are keyed by status id, so ids must be distinct. onOpen receives the tile's
            // list index rather than the id.
            itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                StatusTile(
                    item = item,
                    mediaEnabled = mediaEnabled,
                    onClick = { onOpen(index) }
                )
            }
        }
    }
}

/**
 * Stacks back to front: placeholder, thumbnail, bottom gradient with author, photo badge and like
 * counter. Thumbnails of statuses with an audience go through StoryImage114 with the
 * lifecycle-driven enabled flag; others load with Coil's AsyncImage regardless of lifecycle. Inner
 * images and icons carry no description; the tile merges one description of type, author and like
 * count.
 */
@Composable
internal fun StatusTile(item: StatusItem, mediaEnabled: Boolean, onClick: () -> Unit) {
    // A null url leaves only the placeholder under the overlays.
    val tUrl = AppConfig.mediaUrl(item.thumbUrl)
    val typeLabel = if (item.isPhoto) "Фото" else "Ролик"
    Box(
        modifier = Modifier
            .aspectRatio(0.62f)
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                onClick = onClick,
                onClickLabel = "Открыть",
                role = androidx.compose.ui.semantics.Role.Button
            )
            .semantics(mergeDescendants = true) {
                contentDescription = "$typeLabel: ${item.author.displayName}. Нравится: ${item.likes}"
            },
        contentAlignment = Alignment.TopStart
    ) {
        TilePlaceholder()
        if (tUrl != null) {
            if (item.audience != null) {
                StoryImage114(
                    url = tUrl,
                    description = null,
                    modifier = Modifier.fillMaxSize(),
                    scale = ContentScale.Crop,
                    enabled = mediaEnabled
                )
            } else {
                coil3.compose.AsyncImage(
                    model = tUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // Градиент + автор снизу.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))
                    )
                )
                .padding(start = 6.dp, top = 14.dp, end = 6.dp, bottom = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(
                    url = item.author.avatarUrl,
                    firstName = item.author.firstName,
                    lastName = item.author.lastName,
                    size = 22.dp,
                    userId = item.author.id
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = item.author.shortName,
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Photo badge at the top left; other statuses get none.
        if (item.isPhoto) {
            Icon(
                imageVector = XionIcons.photoOutlined,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(16.dp),
                tint = Color.White
            )
        }
        // Лайки вверху справа.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                .padding(horizontal = 4.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = XionIcons.favorite,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White
            )
            Spacer(Modifier.width(3.dp))
            Text(
                text = "${item.likes}",
                style = MaterialTheme.typography.labelMedium,
                color = Color.White,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Background and icon drawn under the thumbnail, visible wherever the image does not cover them.
 */
@Composable
private fun TilePlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = XionIcons.playCircleOutline,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Empty-state message. onDark switches the text to the OnDark colors and the icon to white instead
 * of theme colors, and the icon is always drawn at half alpha.
 */
@Composable
fun StatusesEmpty(onDark: Boolean) {
    val cs = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                XionIcons.playCircleOutline,
                null,
                Modifier.size(64.dp),
                tint = (if (onDark) Color.White else cs.primary).copy(alpha = 0.5f)
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
            Text(
                "Пока нет статусов",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (onDark) OnDark.text else cs.onBackground,
                textAlign = TextAlign.Center
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            Text(
                "Снимите короткий ролик или выложите фото, выбрав, кто его увидит.",
                style = MaterialTheme.typography.bodyLarge,
                color = if (onDark) OnDark.secondary else cs.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Centred error message with a retry button that calls onRetry; onDark only changes the message
 * color.
 */
@Composable
fun StatusesError(message: String, onDark: Boolean, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                message,
                style = MaterialTheme.typography.bodyLarge,
                color = if (onDark) OnDark.secondary else MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
            Button(onClick = onRetry) { Text("Повторить") }
        }
    }
}

@Composable
fun StatusesLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/*
 * Shows a chat's photos and videos, links and documents, or only its favorite media, as
 * month-grouped lists built from one combined flow. The flow merges the chat's message feed with
 * the favorite ids and turns them into a ChatMediaIndex off the main thread. Tabs pick which part
 * of the index is shown. Taps either set the gallery item drawn over the screen, launch a browser,
 * or open a file in a coroutine. Errors from the browser launch and the file opener become
 * snackbars through one shared SnackbarHostState and coroutine scope.
 */
package ru.garsario.garsario.feature.chats.ui.info

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatMediaRoute
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.rememberBubbleImageModel
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener
import ru.garsario.garsario.feature.chats.ui.media.view.rememberVideoFrame
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.ChatGalleryViewer
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.rememberGalleryServices
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.settings.groupCardColor
import ru.garsario.garsario.ui.settings.groupedBackground
import ru.garsario.garsario.ui.settings.secondaryTextOn

/**
 * Медиа, ссылки и документы переписки. Все три вкладки строятся из одной ленты
 * сообщений, которую [ChatInfoRules.index] раскладывает по вкладкам. Тап по фото
 * или видео открывает галерею, тап по ссылке уводит в браузер, тап по документу
 * открывает файл через [MediaFileOpener]. При [ChatMediaRoute.starred] показываются
 * только медиа из избранного, без вкладок.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatMediaScreen(route: ChatMediaRoute, nav: NavHostController) {
    // Source of both inputs to the index: the message feed and the stream of favorite ids.
    val point = rememberGalleryServices()
    // Remembering by chat id and starred flag keeps the same flow across recompositions, so
    // collectAsState does not resubscribe and re-index on every frame. The flow is rebuilt only
    // when the route changes. The fixed 5000 is passed to feed as given.
    val indexFlow = remember(route.chatId, route.starred) {
        // combine recomputes the index whenever either the feed or the favorite ids emit. catch
        // replaces any upstream failure with an empty ChatMediaIndex, so the screen shows its
        // empty texts instead of failing. flowOn moves the indexing to Dispatchers.Default.
        combine(
            point.messages().feed(route.chatId, 5000),
            point.favorites().ids,
        ) { loaded, favoriteIds ->
            val all = ChatInfoRules.index(loaded)
            // In starred mode each favorites change re-filters the full index, so removing a
            // favorite updates the grid without reloading messages.
            if (route.starred) ChatInfoRules.starred(all, favoriteIds) else all
        }
            .catch { emit(ChatMediaIndex()) }
            .flowOn(Dispatchers.Default)
    }
    // The null initial value means "not indexed yet". It is distinct from an empty index, which
    // lets the body stay blank and the tab counts stay hidden until the first result arrives.
    val index by indexFlow.collectAsState(initial = null)
    // One host for the whole screen, so snack can dismiss whatever message is currently showing.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched from snack and openDocument belong to this composition and are cancelled
    // when the screen leaves it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val opener = rememberChatMedia().fileOpener()
    // Элемент, открытый в галерее поверх экрана.
    var opened by remember { mutableStateOf<GalleryItem?>(null) }

    // В «Избранном» только медиа и без переключателя вкладок, остальное — тремя
    // вкладками.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Computed once and reused for the scaffold, app bar, tab row and subtitle color, so they all
    // share the same surface.
    val base = groupedBackground()

    Scaffold(
        containerColor = base,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            Column {
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = { nav.popBackStack() }) {
                            Icon(XionIcons.arrowBack, "Назад")
                        }
                    },
                    title = {
                        Column {
                            Text(
                                if (route.starred) "Избранные" else "Медиа, ссылки и документы",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A blank route title adds no second line, so the bar shows only the
                            // section name.
                            if (route.title.isNotBlank()) {
                                Text(
                                    route.title,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = secondaryTextOn(base),
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = base),
                )
                // In starred mode the tab row is not shown at all. The saved selected value is
                // then ignored, because the starred branch below is checked first.
                if (!route.starred) {
                    PrimaryScrollableTabRow(
                        selectedTabIndex = selected,
                        containerColor = base,
                        edgePadding = 8.dp,
                    ) {
                        // The tab index is what gets stored in selected. The when in the body
                        // treats 0 as media, 1 as links and any other value as documents, so the
                        // order of MediaTab.entries must match that mapping.
                        MediaTab.entries.forEachIndexed { idx, tab ->
                            Tab(
                                selected = selected == idx,
                                onClick = { selected = idx },
                                modifier = Modifier.heightIn(min = 52.dp),
                                text = {
                                    // Число элементов вкладки показывается рядом с названием, если оно больше нуля.
                                    val n: Int? = when (tab) {
                                        // While index is null every count is null, so tabs show
                                        // the bare title. A loaded but empty list also shows the
                                        // bare title, because zero is filtered out below.
                                        MediaTab.Media -> index?.media?.size
                                        MediaTab.Links -> index?.links?.size
                                        MediaTab.Docs -> index?.docs?.size
                                    }
                                    Text(
                                        if (n != null && n > 0) "${tab.title} · $n" else tab.title,
                                        fontSize = 16.sp,
                                        maxLines = 1,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Returning here leaves the box empty until the first index arrives.
            val idx = index ?: return@Box  // до разбора истории не мелькаем «пусто»
            // Branch order matters: starred wins over any tab selection.
            when {
                // Избранное: только фото и видео.
                route.starred -> MediaGrid(
                    idx.media,
                    "Здесь будут фото и видео, добавленные в избранное. Добавить можно в просмотре фото: «Добавить в избранное».",
                ) { opened = it }
                selected == 0 -> MediaGrid(
                    idx.media,
                    "Фото и видео из этой переписки появятся здесь.",
                ) { opened = it }
                selected == 1 -> EntryList(
                    idx.links,
                    "Ссылки из этой переписки появятся здесь.",
                    { it.message.createdAt },
                ) { entry ->
                    EntryRow(
                        icon = XionIcons.link,
                        title = entry.url.removePrefix("https://").removePrefix("http://"),
                        subtitle = "${entry.message.senderName.ifBlank { "Участник" }} · ${RuFormats.feedPostTime(entry.message.createdAt)}",
                    ) {
                        // Uri.parse does not validate the URL. Only the no-handler case is caught
                        // here and turned into a snackbar; other exceptions are not caught.
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(entry.url)))
                        } catch (_: ActivityNotFoundException) {
                            snack(scope, snackbar, "На телефоне нет браузера, чтобы открыть ссылку")
                        }
                    }
                }
                else -> EntryList(
                    idx.docs,
                    "Файлы из этой переписки появятся здесь.",
                    { it.message.createdAt },
                ) { entry ->
                    val name = MediaRules.displayName(entry.attachment.name) ?: "Файл"
                    // The size part is dropped when the attachment size is null. So the subtitle
                    // is "size · time" when the size is known and just "time" otherwise. A null
                    // display name falls back to "Файл".
                    EntryRow(
                        icon = XionIcons.insertDriveFileOutlined,
                        title = name,
                        subtitle = listOfNotNull(
                            entry.attachment.size?.let(RuFormats::fileSize),
                            RuFormats.feedPostTime(entry.message.createdAt),
                        ).joinToString(" · "),
                    ) { openDocument(opener, context, entry, scope, snackbar) }
                }
            }
        }
    }

    // The viewer is composed after the Scaffold, so it draws above it. Dismissing clears opened,
    // which removes the viewer.
    opened?.let { current ->
        ChatGalleryViewer(current.message, current.key, null, onDismiss = { opened = null })
    }
}

/** Показывает подсказку внизу экрана, закрывая предыдущую. */
private fun snack(scope: CoroutineScope, host: SnackbarHostState, text: String) {
    // showSnackbar suspends until the message goes away, so it needs a coroutine. Dismissing the
    // current message first lets the new text appear at once instead of waiting behind it.
    scope.launch {
        host.currentSnackbarData?.dismiss()
        host.showSnackbar(text)
    }
}

/** Открывает документ через [MediaFileOpener] в скоупе экрана; ошибки показываются подсказкой. */
private fun openDocument(
    opener: MediaFileOpener,
    context: android.content.Context,
    entry: DocEntry,
    scope: CoroutineScope,
    host: SnackbarHostState,
) {
    // The opener is called inside the launch, and any non-null result is treated as error text for
    // a snackbar. The nested snack call launches a second coroutine in the same scope.
    scope.launch {
        opener.open(context, entry.attachment)?.let { error -> snack(scope, host, error) }
    }
}

/**
 * Centered placeholder that fills the space the list would take.
 */
@Composable
private fun EmptyText(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            fontSize = 17.sp,
            color = secondaryTextOn(groupedBackground()),
            textAlign = TextAlign.Center,
        )
    }
}

/** Заголовок месячного раздела. */
@Composable
private fun MonthHeader(title: String) {
    // The heading semantics let screen readers jump between month sections.
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 6.dp)
            .semantics { heading() },
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        color = secondaryTextOn(groupedBackground()),
    )
}

/**
 * Сетка медиа с месячными разделами. [GridItemSpan] растягивает заголовок месяца
 * на всю строку сетки, а плитки адаптивно подбирают число колонок.
 */
@Composable
private fun MediaGrid(
    items: List<GalleryItem>,
    empty: String,
    onOpen: (GalleryItem) -> Unit,
) {
    // An empty list shows the placeholder and skips building sections and the grid.
    if (items.isEmpty()) {
        EmptyText(empty)
        return
    }
    // The zone is read once per composition. A zone change while the screen is open keeps the old
    // month grouping.
    val zone = remember { ZoneId.systemDefault() }
    // Sections are rebuilt only when the items list changes.
    val sections = remember(items) {
        ChatInfoRules.byMonth(items, zone) { it.message.createdAt }
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (section in sections) {
            val month = section.title
            // Lazy grid keys must be unique across the whole grid. The "h-" prefix separates
            // headers from cells, and maxLineSpan makes each header take a full row whatever the
            // column count.
            item(key = "h-$month", span = { GridItemSpan(maxLineSpan) }) {
                MonthHeader(month)
            }
            // Cell keys come from GalleryItem.key, so each key has to be unique across all months,
            // not just within one.
            items(section.items, key = { it.key }) { cell ->
                MediaCell(cell) { onOpen(cell) }
            }
        }
    }
}

@Composable
internal fun MediaCell(item: GalleryItem, onClick: () -> Unit) {
    // aspectRatio(1f) makes each tile a square as wide as its adaptive column. The faint
    // background shows while the image is loading.
    Box(
        Modifier
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
            .clickable(role = Role.Image, onClick = onClick)
            .semantics { contentDescription = if (item.isVideo) "Видео" else "Фото" },
        contentAlignment = Alignment.Center,
    ) {
        if (item.isVideo) {
            // Превью‑кадр видео; пока его нет, рисуется только значок play.
            val video = rememberVideoFrame(item.attachment)
            // The frame is composed before the icon, so the play icon always stays on top of it.
            video.model?.let {
                coil3.compose.AsyncImage(
                    model = it, contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                )
            }
            Icon(XionIcons.playCircleFill, null, Modifier.size(34.dp), Color.White)
        } else {
            // Photos load through the same image model used for chat bubbles and are cropped to
            // fill the square.
            coil3.compose.AsyncImage(
                model = rememberBubbleImageModel(item.attachment),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        }
    }
}

/**
 * Список ссылок или документов по месяцам: строки каждого месяца собраны
 * в одну карточку с разделителями.
 */
@Composable
private fun <T> EntryList(
    items: List<T>,
    empty: String,
    dateOf: (T) -> java.time.Instant,
    row: @Composable (T) -> Unit,
) {
    // With no entries the placeholder replaces the list entirely.
    if (items.isEmpty()) {
        EmptyText(empty)
        return
    }
    val zone = remember { ZoneId.systemDefault() }
    // dateOf decides the month of each entry. Sections are recomputed only when items changes.
    val sections = remember(items) { ChatInfoRules.byMonth(items, zone, dateOf) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Each month adds exactly two lazy items, a header and one card. The rows inside a card
        // are therefore composed together rather than one lazy item per row.
        for (section in sections) {
            item(key = "h-${section.title}") {
                MonthHeader(section.title)
            }
            // The "g-" and "h-" prefixes keep the card key distinct from the header key of the
            // same month.
            item(key = "g-${section.title}") {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(groupCardColor()),
                ) {
                    for (i in section.items.indices) {
                        // Dividers go only between rows, never above the first. The 64dp start
                        // inset equals 12dp row padding + 40dp icon box + 12dp spacer, so the line
                        // starts under the text column.
                        if (i > 0) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 64.dp),
                                thickness = 0.8.dp,
                                color = MaterialTheme.colorScheme.outlineVariant,
                            )
                        }
                        Box(Modifier.fillMaxWidth()) { row(section.items[i]) }
                    }
                }
            }
        }
    }
}

@Composable
private fun EntryRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The content is 40dp icon plus 10dp top and bottom padding, which is 60dp. The 64dp minimum
    // sets the floor, and a two-line title can grow the row past it.
    Row(
        Modifier
            .fillMaxWidth()
            // Минимальная, а не фиксированная высота строки.
            .heightIn(min = 64.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same primary color tints the icon and, at 14% alpha, fills the box behind it.
        val accent = MaterialTheme.colorScheme.primary
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = accent)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the texts whatever width is left after the icon and spacer, so long
        // titles ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                fontSize = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                fontSize = 14.sp,
                color = secondaryTextOn(groupCardColor()),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

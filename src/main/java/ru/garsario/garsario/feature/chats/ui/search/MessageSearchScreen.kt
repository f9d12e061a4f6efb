/*
 * Shows full-screen message search and picks between two modes. When the view model has no chat
 * id, it hands the whole screen to the shared global search. Otherwise it collects the view
 * model's state and passes it, with event callbacks, into the stateless MessageSearchContent. That
 * builds a top bar holding the search field, an optional scope banner, and one of five bodies
 * chosen by searchBody(state). In the results body, HitList asks for more pages as scrolling nears
 * the end, and each HitRow draws a hit with its matches highlighted through Snippet and
 * highlighted.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.time.Instant
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.chats.ui.list.avatarNameParts
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button as MotionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextField
import ru.garsario.garsario.ui.search.GlobalSearch093Screen

/**
 * Полноэкранный поиск по сообщениям → [MessageSearchViewModel].
 *  · Поиск в одном чате: под полем строка «ищем только в чате …», нажатие по хиту открывает маршрут из
 *    [MessageSearchViewModel.routeFor].
 *  · Без чата экран целиком отдаётся общему [GlobalSearch093Screen].
 *  · Состояния — иллюстрации: подсказка, «ищем…», «ничего не нашли», «поиск не получился» с «Повторить».
 */

/** За сколько строк до конца списка просим следующую страницу. */
private const val LOAD_MORE_AHEAD = 4

/**
 * Sizes are in sp, so they scale with the user's font setting; InputSize also drives the computed
 * top-bar height.
 */
private val InputSize = 20.sp
private val NameSize = 18.sp
private val SnippetSize = 17.sp
private val ChatLineSize = 15.sp
private val StampSize = 14.sp
private val MessageTitleSize = 21.sp
private val MessageTextSize = 17.sp

/**
 * Entry point for the route. It chooses the mode, then forwards only state and callbacks, so the
 * content below never touches the view model directly.
 */
@Composable
fun MessageSearchScreen(nav: NavHostController) {
    // Obtained from the current ViewModelStoreOwner, so the same instance and its state survive
    // recomposition and configuration changes.
    val vm: MessageSearchViewModel = hiltViewModel()
    // Без чата — общий экран глобального поиска.
    if (vm.chatId == null) {
        GlobalSearch093Screen(nav)
        // Returning here means global mode never collects vm.state and never builds any of the UI
        // below.
        return
    }
    val state by vm.state.collectAsStateWithLifecycle()
    val inChatScope = vm.chatId != null
    // Lambdas that capture nav are wrapped in remember keyed on nav (and vm for onOpen), so their
    // identity stays stable between recompositions. The view-model method references are passed as
    // they are.
    MessageSearchContent(
        state = state,
        inChatScope = inChatScope,
        chatTitle = vm.chatTitle,
        onBack = remember(nav) { { nav.navigateUp() } },
        onInput = vm::onInput,
        onClear = vm::clear,
        onSearchNow = vm::searchNow,
        onLoadMore = vm::loadMore,
        onOpen = remember(nav, vm) { { hit -> nav.navigate(vm.routeFor(hit)) } },
    )
}

/**
 * The opt-in is needed because TopAppBar and its expandedHeight parameter are experimental
 * Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MessageSearchContent(
    state: MessageSearchUiState,
    /** Поиск ограничен одним чатом. */
    inChatScope: Boolean,
    chatTitle: String?,
    onBack: () -> Unit,
    onInput: (String) -> Unit,
    onClear: () -> Unit,
    onSearchNow: () -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
) {
    // Шапка растёт вместе с полем: крупный шрифт поля не должен обрезаться; 40dp — запас сверху и снизу.
    val fieldHeight = with(LocalDensity.current) { searchFieldStyle().lineHeight.toDp() }
    // The search field sits inside the app bar title, so the field and back button stay pinned
    // while the body changes.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    SearchField(
                        value = state.input,
                        hint = if (inChatScope) "Поиск в этом чате" else "Что найти?",
                        onValueChange = onInput,
                        onClear = onClear,
                        onSearch = onSearchNow,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon has no content description; the back action is conveyed only by
                        // the button.
                        Icon(XionIcons.back, null, tint = MaterialTheme.colorScheme.primary)
                    }
                },
                expandedHeight = maxOf(TopAppBarDefaults.TopAppBarExpandedHeight, fieldHeight + 40.dp),
            )
        },
    ) { inner ->
        Column(
            // Отступы Scaffold'а применены и поглощены; клавиатура поднимает содержимое.
            Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .imePadding(),
        ) {
            // The banner appears only in chat scope. A null chat title falls back to the generic
            // phrase, so the line never shows "null".
            if (inChatScope) {
                Text(
                    "Ищем только в чате «${chatTitle ?: "этот чат"}»",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = ChatLineSize),
                )
            }
            // weight(1f) gives the body all the height left below the optional banner, so centred
            // illustrations sit in the free area and not under the banner.
            Box(Modifier.weight(1f)) {
                // Какое тело показать — решает searchBody().
                when (val body = searchBody(state)) {
                    // Each branch maps one SearchBody case to a screen. Only Failed supplies an
                    // action, and only Searching shows a spinner.
                    SearchBody.Hint -> SearchMessage(
                        XionIcons.search,
                        "Поиск по сообщениям",
                        "Напишите слово, которое было в переписке.\nНужно не меньше двух букв.",
                    )
                    // showSpinner replaces the illustration icon with a progress indicator. The
                    // icon argument is still required but is not drawn.
                    SearchBody.Searching -> SearchMessage(
                        XionIcons.hourglassTop,
                        "Ищем…",
                        "Это займёт пару секунд",
                        showSpinner = true,
                    )
                    is SearchBody.Failed -> SearchMessage(
                        XionIcons.wifiOff,
                        "Поиск не получился",
                        body.text,
                        // «Повторить» запускает поиск заново.
                        action = {
                            MotionButton(
                                onClick = onSearchNow,
                                modifier = Modifier.heightIn(min = 56.dp),
                                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 16.dp),
                            ) { Text("Повторить") }
                        },
                    )
                    is SearchBody.NothingFound -> SearchMessage(
                        XionIcons.sentimentDissatisfied,
                        "Ничего не нашли",
                        "По запросу «${body.query}» сообщений нет.\nПопробуйте другое слово.",
                    )
                    // The results list receives the whole state because it needs items, query and
                    // the paging marker nextBefore.
                    SearchBody.Results -> HitList(state, onLoadMore, onOpen)
                }
            }
        }
    }
}

/**
 * The field is stateless: the text comes from state.input and every keystroke goes straight to
 * onValueChange, so the view model owns the query.
 */
@Composable
private fun SearchField(
    value: String,
    hint: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
) {
    // Фокус на поле запрашивается явно при появлении экрана.
    val focus = remember { FocusRequester() }
    // Used by the IME search action to clear focus after starting the search, which hides the
    // keyboard.
    val focusManager = LocalFocusManager.current
    // Keyed on Unit, so this runs once when the field enters composition. value is checked only at
    // that moment: returning to a screen that already holds text does not grab focus.
    LaunchedEffect(Unit) {
        // Только для пустого поля.
        if (value.isEmpty()) focus.requestFocus()
    }
    // The same style is used for input, placeholder and the top-bar height calculation, so the bar
    // is sized for the text it actually shows.
    val searchStyle = searchFieldStyle()
    TextField(
        value = value,
        onValueChange = onValueChange,
        // Правый отступ — под кнопку очистки.
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 12.dp)
            .focusRequester(focus),
        textStyle = searchStyle,
        placeholder = {
            // Подсказка тем же шрифтом, что и ввод.
            Text(
                hint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = searchStyle,
            )
        },
        leadingIcon = { Icon(XionIcons.search, contentDescription = null) },
        trailingIcon = if (value.isEmpty()) {
            // With no text there is no trailing slot, so the clear button exists only while there
            // is something to clear.
            null
        } else {
            {
                // The clear button is enlarged to 52dp to make a bigger touch target.
                IconButton(onClick = onClear, Modifier.size(52.dp)) {
                    Icon(
                        XionIcons.close,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            onSearch()
            focusManager.clearFocus()
        }),
        singleLine = true,
        // Поле без заливки контейнера — прозрачное на фоне шапки.
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
        ),
    )
}

/** Шрифт поля поиска: общий для ввода, подсказки и расчёта высоты шапки. */
@Composable
private fun searchFieldStyle(): TextStyle =
    MaterialTheme.typography.bodyLarge.copy(fontSize = InputSize)

/**
 * Renders hits as a lazy list. A trailing spinner item appears while more pages exist, and the
 * next page is requested before the user reaches the bottom.
 */
@Composable
private fun HitList(
    state: MessageSearchUiState,
    onLoadMore: () -> Unit,
    onOpen: (MessageSearchHit) -> Unit,
) {
    // Когда список подходит к концу, просим следующую страницу.
    val listState = rememberLazyListState()
    // derivedStateOf reads layout info on every scroll but only recomposes when the boolean result
    // flips.
    val nearEnd by remember {
        derivedStateOf {
            // Index of the last visible row, or -1 when nothing is laid out yet.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // totalItemsCount includes the spinner row when it is present. Example: 20 hits plus
            // the spinner gives 21 items, and with the last visible index at 17 the check is 17 >=
            // 21 - 4, which is true. With nothing laid out, -1 >= 0 - 4 is also true.
            last >= listState.layoutInfo.totalItemsCount - LOAD_MORE_AHEAD
        }
    }
    // Keying on items.size and nextBefore as well as nearEnd re-runs the request after a page
    // lands if the list is still near its end. Otherwise a short page that leaves nearEnd true
    // would never trigger another load.
    LaunchedEffect(nearEnd, state.items.size, state.nextBefore) {
        // Requests fire only when nearEnd is true. Any guard against overlapping or final-page
        // requests has to live in onLoadMore.
        if (nearEnd) onLoadMore()
    }
    // Одна отметка «сейчас» на выдачу — для подписей дат в строках.
    val now = remember(state.items) { Instant.now() }
    // The now value remembered above is reset only when the items list changes, so every row of
    // one result set formats its date against the same instant.
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Keys must be unique across the list, since LazyColumn rejects a repeated key. A repeated
        // hit id from the data source would fail here.
        itemsIndexed(state.items, key = { _, hit -> hit.id }) { _, hit ->
            HitRow(hit, query = state.query, now = now, onClick = { onOpen(hit) })
        }
        // A non-null nextBefore means more pages exist. The spinner row is then both a visual cue
        // and part of the item count used by nearEnd.
        if (state.nextBefore != null) {
            // The literal key "more" shares the key space with hit ids.
            item(key = "more") {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

/** Строка найденного сообщения: аватар отправителя, имя и дата, при необходимости чат, затем сниппет. */
@Composable
internal fun HitRow(hit: MessageSearchHit, query: String, now: Instant, onClick: () -> Unit) {
    // The muted colour is read once and shared by the date, chat icon and chat title.
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The sender name is split into two parts for the avatar's first and last name parameters.
        // The sender id is also passed to the avatar.
        val (avA, avB) = avatarNameParts(hit.senderName)
        UserAvatar(
            url = hit.senderAvatarUrl,
            firstName = avA,
            lastName = avB,
            size = 52.dp,
            userId = hit.senderId,
        )
        // Fixed gap between the avatar and the text column; the column then takes all the
        // remaining width.
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Name and date are aligned with alignByBaseline on both children, so the row's Top
            // alignment does not govern them.
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) lets the name shrink and ellipsize, so the date on the right is never
                // pushed off.
                Text(
                    text = senderLabel(hit),
                    modifier = Modifier
                        .weight(1f)
                        // Имя и дата выровнены по базовой линии.
                        .alignByBaseline(),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = NameSize),
                )
                Spacer(Modifier.width(8.dp))
                // The date label is computed relative to the shared now passed in from HitList.
                Text(
                    text = HumanDate.chatListStamp(hit.createdAt, now),
                    modifier = Modifier.alignByBaseline(),
                    color = mutedColor,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = StampSize),
                )
            }
            // Чат сообщения: иконка по типу чата и название.
            if (hit.showsChatLine) {
                // Whether the chat line shows is decided by the hit itself.
                Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only chatType "direct" gets the person icon. Any other value, including
                    // "group" in the preview, gets the groups icon.
                    Icon(
                        if (hit.chatType == "direct") XionIcons.personOutline else XionIcons.groupsOutlined,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = mutedColor,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        hit.chatTitleOrDefault,
                        modifier = Modifier.weight(1f),
                        color = mutedColor,
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = ChatLineSize),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Fixed gap between the header rows and the message snippet.
            Spacer(Modifier.height(6.dp))
            // The raw text and the current query are passed so that matches can be highlighted.
            Snippet(hit.text, query)
        }
    }
}

/** Сниппет с выделением совпадений, не длиннее трёх строк. Пустой текст — подпись «Вложение» курсивом. */
@Composable
private fun Snippet(text: String?, query: String) {
    // Null text is treated as empty, so null and blank text both take the attachment branch.
    val full = text ?: ""
    // Line height is 1.3 times the font size: 17 × 1.3 = 22.1sp.
    val base = MaterialTheme.typography.bodyLarge.copy(fontSize = SnippetSize, lineHeight = (SnippetSize.value * 1.3f).sp)
    // isBlank also catches whitespace-only text. For example, "  " shows the italic attachment
    // label, not an empty line.
    if (full.isBlank()) {
        Text("Вложение", fontStyle = FontStyle.Italic, style = base)
        return
    }
    // Совпадения — жирным на фоне primaryContainer.
    val hit = SpanStyle(
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.Bold,
        background = MaterialTheme.colorScheme.primaryContainer,
    )
    // SpanStyle compares by value, so the style rebuilt on each recomposition keeps the cache. A
    // change of text, query or theme colours rebuilds the annotated string.
    val annotated = remember(full, query, hit) { highlighted(full, query, hit) }
    // At most three lines with an ellipsis, so a match that falls past the third line is not
    // visible.
    Text(annotated, style = base, maxLines = 3, overflow = TextOverflow.Ellipsis)
}

/**
 * The parts are appended in order, so the output text is exactly their concatenation. Only parts
 * flagged as a match get hitStyle.
 */
private fun highlighted(full: String, query: String, hitStyle: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        snippetParts(full, query).forEach { part ->
            if (part.match) withStyle(hitStyle) { append(part.text) } else append(part.text)
        }
    }

/**
 * Иллюстрация состояния поиска: крупная мягкая иконка, заголовок, подпись — центр экрана.
 * Пустоты и ошибки без иллюстрации выглядят как поломанные, а не как «пока нечего».
 */
@Composable
private fun SearchMessage(
    icon: ImageVector,
    title: String,
    text: String,
    action: (@Composable () -> Unit)? = null,
    showSpinner: Boolean = false,
) {
    // The full-size box centres the column when it fits. The scroll modifier lets taller content,
    // such as with large fonts or the keyboard open, scroll instead of being clipped.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            // Колонка прокручивается целиком, если не помещается на экране.
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In the loading state the spinner takes the icon's place, and its bottom padding adds
            // to the fixed spacer below.
            if (showSpinner) {
                CircularProgressIndicator(Modifier.padding(bottom = 20.dp))
            } else {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                )
            }
            // Fixed vertical rhythm: 16dp before the title, 8dp before the text, and 24dp before
            // the optional action.
            Spacer(Modifier.height(16.dp))
            Text(
                title,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = MessageTitleSize),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // Line height is 1.35 times the font size: 17 × 1.35 = 22.95sp, which spaces out
            // multi-line captions.
            Text(
                text,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = MessageTextSize,
                    lineHeight = (MessageTextSize.value * 1.35f).sp,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // Only the failure body passes an action, so the other states end with the caption.
            if (action != null) {
                Spacer(Modifier.height(24.dp))
                action()
            }
        }
    }
}

// ───── Предпросмотры ─────

@Composable
private fun MessageSearchPreview() {
    // A single now is used for both sample hits; the second is 200,000 seconds (about 2.3 days)
    // older, so the two rows show different date labels.
    val now = Instant.now()
    // The second hit has null text, so it shows the attachment label. The first contains the query
    // word, so its snippet shows a highlighted match.
    val hits = listOf(
        MessageSearchHit(
            "1", "c", "group",
            "Смирновы", null,
            null, null, "Пётр Смирнов", null,
            "Завтра поедем в Лесогорск, берите тёплые вещи",
            now,
        ),
        MessageSearchHit(
            "2", "d", "direct",
            "Олег Смирнов", null,
            "u", null, "Олег Смирнов", null,
            null,
            now.minusSeconds(200_000),
        ),
    )
    // The preview is wrapped in the app theme with the light default palette, so colours match the
    // running app.
    XionTheme(AppPalette.lightDefault) {
        // inChatScope is false here, so the preview shows the "Что найти?" hint and no scope
        // banner.
        MessageSearchContent(
            state = MessageSearchUiState("Лесогорск", "Лесогорск", hits, null, false, false, true),
            inChatScope = false,
            chatTitle = null,
            onBack = {},
            onInput = {},
            onClear = {},
            onSearchNow = {},
            onLoadMore = {},
            onOpen = {},
        )
    }
}

/*
 * Renders a global search screen in Compose. The stateful entry point collects view-model state
 * and action errors with lifecycle awareness. It re-requests the private directory on resume and
 * passes view-model methods as callbacks. The stateless content composable has two modes. With a
 * blank query and no category, it shows a recent-searches strip and the media category list.
 * Otherwise it shows chats, contacts, message hits, progress, errors and pagination. Category rows
 * and directory rows are private or internal helpers, and the leading lambdas are fixed text and
 * icon fragments.
 */
package ru.garsario.garsario.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.contacts.data.MatchedContact
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.SolidScreenGlassRoot093
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.TextField

/**
 * Fixed UI fragments are stored as composable lambda values, so they can be passed straight into
 * slot parameters. Each receiver type limits where a fragment can be invoked: RowScope ones fit
 * button content slots, LazyItemScope ones fit lazy list items, and receiver-less ones fit icon
 * and title slots.
 */
internal val searchTitle: @Composable () -> Unit = {
    Text(text = "Поиск")
}

/**
 * A null contentDescription marks this icon as decorative for accessibility services, unlike the
 * clear and close icons below, which carry spoken descriptions.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.search, contentDescription = null)
}

internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.close, contentDescription = "Очистить поиск")
}

internal val closeSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.close, contentDescription = "Закрыть поиск")
}

/**
 * This has a RowScope receiver because it is meant as the content lambda of a button.
 */
internal val clearAllButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Очистить всё")
}

internal val recentSearchesHint: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Здесь появятся ваши недавние поиски")
}

internal val yourChatsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Ваши чаты", style = MaterialTheme.typography.titleMedium)
}

internal val knownContactsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Известные контакты HEON", style = MaterialTheme.typography.titleMedium)
}

internal val messagesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Сообщения", style = MaterialTheme.typography.titleMedium)
}

/**
 * The test tag lets UI tests find the spinner without relying on its visuals.
 */
internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(24.dp).testTag("global-search-loading"))
}

internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить поиск")
}

internal val nothingFoundText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Ничего не найдено")
}

internal val searchInProgressText: @Composable LazyItemScope.() -> Unit = {
    Text("Поиск ещё не завершён. Продолжите поиск в остальных сообщениях.")
}

internal val minCharsHint: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Введите не менее двух символов или выберите категорию")
}

internal val chevronRightIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.chevronRight, contentDescription = null)
}

/**
 * Connects the view model and navigation to the stateless content, so the content itself never
 * touches the view model or NavHostController.
 */
@Composable
fun GlobalSearch093Screen(
    nav: NavHostController,
    vm: GlobalSearch093ViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so no
    // state is gathered while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val actionError by vm.actionError.collectAsStateWithLifecycle()
    // Re-synchronize the private directory whenever Search resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on both lifecycle and view model; if either changes, the old observer is
    // removed and a new one is attached, keeping one observer per pair.
    DisposableEffect(lifecycle, vm) {
        // Adding an observer to an already resumed lifecycle replays ON_RESUME, so the refresh
        // also runs when the screen first appears, not only on returning to it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshPrivateDirectory()
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it, and the view model it captures, from
        // outliving this composition.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The recent-item handler matches recent.chatId against knownChats from the state captured in
    // this composition. Chat, message and contact handlers get their routes from the view model.
    // Contact navigation happens only when the view model invokes the supplied route callback.
    GlobalSearch093Content(
        state = state,
        actionError = actionError,
        onClose = { nav.navigateUp() },
        onInput = vm::input,
        onClear = vm::clear,
        onSearch = vm::searchNow,
        onCategory = vm::category,
        onMore = vm::loadMore,
        onClearRecents = vm::clearRecents,
        onRecent = { recent ->
            // Open a known chat directly; otherwise repeat the search.
            val knownChat = state.knownChats.firstOrNull { it.id == recent.chatId }
            if (knownChat != null) nav.navigate(vm.chatRoute(knownChat))
            else vm.useRecent(recent)
        },
        onChat = { nav.navigate(vm.chatRoute(it)) },
        onMessage = { nav.navigate(vm.hitRoute(it)) },
        onContact = { contact ->
            // Navigate once the contact's chat route is known.
            vm.openContact(contact) { route -> nav.navigate(route) }
        },
    )
}

/**
 * Stateless: all data arrives in state and actionError, and every user action goes out through a
 * callback, so the layout can be driven by a hand-built state in tests or previews.
 */
@Composable
fun GlobalSearch093Content(
    state: GlobalSearch093Ui,
    actionError: String? = null,
    onClose: () -> Unit,
    onInput: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    onCategory: (GlobalSearch093Category) -> Unit,
    onMore: () -> Unit,
    onClearRecents: () -> Unit,
    onRecent: (GlobalSearch093Recent) -> Unit,
    onChat: (ChatSummary) -> Unit,
    onMessage: (GlobalSearch093Hit) -> Unit,
    onContact: (MatchedContact) -> Unit,
) {
    // search holds the query, category, message hits, cursor and loading/error flags. state holds
    // the recents, knownChats, chats and contacts lists.
    val search = state.search
    // The focus manager is used only to drop focus from the field when the IME search action
    // fires, which usually dismisses the soft keyboard.
    val keyboard = LocalFocusManager.current
    SolidScreenGlassRoot093 {
        // consumeWindowInsets after padding tells imePadding which insets the Scaffold already
        // applied, so the keyboard inset is not added twice.
        Scaffold { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding(),
            ) {
                // The field takes all width left over by weight(1f), and the close button stays
                // pinned at the end.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The clear button tests isNotEmpty while the list below tests isNotBlank. For
                    // example, input of three spaces with no category shows the clear button but
                    // still leaves the list in recents mode.
                    TextField(
                        value = search.input,
                        onValueChange = onInput,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("global-search-input"),
                        singleLine = true,
                        placeholder = { Text("Поиск") },
                        leadingIcon = { Icon(XionIcons.search, null) },
                        trailingIcon = {
                            if (search.input.isNotEmpty() || search.category != null) {
                                // Shown also when only a category is selected.
                                IconButton(
                                    onClick = onClear,
                                    modifier = Modifier.testTag("global-search-clear"),
                                ) { Icon(XionIcons.close, null) }
                            }
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                keyboard.clearFocus()
                                onSearch()
                            },
                        ),
                        shape = RoundedCornerShape(28.dp),
                    )
                    // Calls onClose, which the screen maps to navigateUp.
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.testTag("global-search-close"),
                    ) { Icon(XionIcons.arrowForward, null) }
                }
                // The list's two modes hang on exact opposite conditions (input non-blank or a
                // category set, versus blank input with no category). Only one of the two
                // "categories" items is ever emitted, and lazy keys must be unique within the
                // list.
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .testTag("global-search-results"),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (search.input.isNotBlank() || search.category != null) {
                        item(key = "categories") {
                            SearchMediaCategories093(search, onCategory)
                        }
                    }
                    // Idle mode shows a recent-searches header, then either an empty note or the
                    // horizontal strip, and finally the category list.
                    if (search.input.isBlank() && search.category == null) {
                        item(key = "recent-header") {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "Недавние поиски",
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // The clear-recents button appears only when there is something to
                                // clear.
                                if (state.recents.isNotEmpty()) TextButton(
                                    onClick = onClearRecents,
                                    modifier = Modifier.testTag("global-clear-recents"),
                                ) { Text("Очистить") }
                            }
                        }
                        if (state.recents.isEmpty()) item(key = "recent-empty") {
                            Text(
                                "Недавних поисков пока нет",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The strip is a scrolling Row inside one lazy item, so every recent entry
                        // is composed at once rather than lazily.
                        if (state.recents.isNotEmpty()) item(key = "recent-contacts") {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each recent entry is looked up linearly in knownChats by chat
                                // id. This costs recents times known chats comparisons per
                                // composition, and with duplicate ids the first match wins.
                                state.recents.forEach { recent ->
                                    val knownChat = state.knownChats.firstOrNull {
                                        it.id == recent.chatId
                                    }
                                    // The label falls back to the saved query when no chat matches
                                    // or the chat's title is null or blank. For example, a
                                    // matching chat titled "" shows recent.query instead.
                                    val title = knownChat?.title?.takeIf(String::isNotBlank)
                                        ?: recent.query
                                    // The fixed 80dp width keeps every entry the same size, and
                                    // the one-line ellipsis trims long titles to it.
                                    Column(
                                        Modifier
                                            .width(80.dp)
                                            .clickable { onRecent(recent) }
                                            .padding(vertical = 8.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // A peer id goes to the avatar only for direct chats.
                                        // badgesEligible is false only when peerBlocked is exactly
                                        // true, so an unknown chat (null) still counts as
                                        // eligible.
                                        UserAvatar(
                                            url = knownChat?.avatarUrl,
                                            name = title,
                                            size = 56.dp,
                                            userId = knownChat?.takeIf { it.isDirect }?.peerId,
                                            badgesEligible = knownChat?.peerBlocked != true,
                                        )
                                        Text(
                                            title,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }
                        // In idle mode the categories sit below the recents. In search mode the
                        // same item is emitted at the top instead.
                        item(key = "categories") {
                            SearchMediaCategories093(search, onCategory)
                        }
                    } else {
                    // Search mode shows sections in a fixed order: chats, contacts, messages, then
                    // status, pagination and errors.
                    if (state.chats.isNotEmpty()) {
                        item(key = "chats-header") {
                            Text("Чаты", style = MaterialTheme.typography.titleMedium)
                        }
                        // Keys are prefixed per section, so a chat, contact and message sharing an
                        // id cannot collide. Duplicate ids within one section would still give
                        // duplicate keys, which LazyColumn rejects at runtime. A null chat title
                        // is passed as an empty string.
                        items(
                            state.chats,
                            key = { "chat:${it.id}" },
                        ) { chat ->
                            SearchDirectoryRow093(
                                title = chat.title.orEmpty(),
                                detail = null,
                                avatar = chat.avatarUrl,
                                userId = chat.peerId,
                                onClick = { onChat(chat) },
                            )
                        }
                    }
                    if (state.contacts.isNotEmpty()) {
                        item(key = "contacts-header") {
                            Text("Контакты", style = MaterialTheme.typography.titleMedium)
                        }
                        // Contacts show the login label as a second line. The contact id doubles
                        // as the avatar's user id.
                        items(
                            state.contacts,
                            key = { "contact:${it.id}" },
                        ) { contact ->
                            SearchDirectoryRow093(
                                title = contact.displayName,
                                detail = contact.loginLabel,
                                avatar = contact.avatarUrl,
                                userId = contact.id,
                                onClick = { onContact(contact) },
                            )
                        }
                    }
                    // The header is conditional, but the items call below needs no guard, because
                    // a size of zero emits no rows.
                    if (search.messages.isNotEmpty()) {
                        item(key = "messages-header") {
                            Text(
                                "Сообщения",
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                    // The hit renderer is built once per composition from the current messages and
                    // callback. Each row then invokes it by index, so the row content and its key
                    // read the same list.
                    val hitItem = GlobalSearchHitItem(search.messages, onMessage)
                    items(search.messages.size, key = { "message:${search.messages[it].key}" }) { index ->
                        with(hitItem) { invoke(index) }
                    }
                    // The linear bar is added after any rows already shown, so earlier results
                    // stay visible while a search runs.
                    if (search.loading) item(key = "loading") {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // The retry button calls onSearch, the same action as the keyboard's search
                    // key.
                    search.error?.let { message ->
                        item(key = "error") {
                            Text(
                                message,
                                color = MaterialTheme.colorScheme.error,
                            )
                            Button(onClick = onSearch) { Text("Повторить") }
                        }
                    }
                    // A match in any of the three sections counts as a result, so chats or
                    // contacts alone suppress the empty message.
                    val foundAny = search.messages.isNotEmpty() ||
                        state.chats.isNotEmpty() || state.contacts.isNotEmpty()
                    // A non-null cursor means the view model has more pages to fetch.
                    val hasMore = search.nextCursor != null
                    // At most one status line is shown, and the branch order decides which. The
                    // empty note needs a finished search with no errors, no cursor and no matches.
                    // The scan-pending note needs a finished search with a cursor and no message
                    // hits yet, even if chats or contacts matched.
                    when {
                        search.searched && !search.loading &&
                            search.error == null && search.moreError == null &&
                            !hasMore && !foundAny -> item(key = "empty") {
                            Text(
                                "Ничего не найдено",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        search.searched && hasMore && search.messages.isEmpty() &&
                            !search.loadingMore -> item(key = "scan-pending") {
                            Text(
                                "Просмотрено ещё недостаточно сообщений — продолжите загрузку.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Reached only in search mode, so with no category the input is non-blank
                        // here. For example, input " a " trims to one character, so the hint
                        // appears until a search has run.
                        !search.loading && !search.searched &&
                            search.error == null && search.category == null &&
                            search.input.trim().length < 2 ->
                            item(key = "hint") {
                                Text(
                                    "Введите минимум 2 символа",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        else -> Unit
                    }
                    // Pagination errors are kept apart from the main search error, so earlier
                    // pages stay listed and the more button below doubles as the retry.
                    search.moreError?.let { message ->
                        item(key = "page-error") {
                            Text(
                                message,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    // The button is disabled while a page loads. Its label is chosen in order:
                    // loading, then retry after a page error, then continue-search when no
                    // messages have been found yet, otherwise show-more. For example, a cursor
                    // with zero messages and no error shows the continue-search label.
                    if (hasMore) item(key = "more") {
                        Button(
                            onClick = onMore,
                            enabled = !search.loadingMore,
                            modifier = Modifier.testTag("global-search-more"),
                        ) {
                            Text(
                                when {
                                    search.loadingMore -> "Загрузка…"
                                    search.moreError != null -> "Повторить загрузку"
                                    search.messages.isEmpty() -> "Продолжить поиск"
                                    else -> "Показать ещё"
                                },
                            )
                        }
                    }
                    }
                    // Sits outside both mode branches, so a failed action such as opening a
                    // contact is reported in either mode as the last item.
                    actionError?.let {
                        item(key = "action-error") {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists every category entry as a radio-style selectable row with its own test tag built from
 * category.key. The row with search.category is marked selected, and clicks report the category to
 * the caller.
 */
@Composable
private fun SearchMediaCategories093(
    search: GlobalSearch093State,
    onCategory: (GlobalSearch093Category) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Медиафайлы", style = MaterialTheme.typography.titleLarge)
        Surface(
            shape = RoundedCornerShape(24.dp),
        ) {
            Column {
                GlobalSearch093Category.entries.forEach { category ->
                    val supported = search.supportedCategories?.contains(category) ?: true
                    val selected = search.category == category
                    // Gif gets a text label in the leading slot, while every other category gets
                    // an icon.
                    ListItem(
                        headlineContent = { Text(category.title) },
                        leadingContent = if (category == GlobalSearch093Category.Gif) {
                            {
                                Text(
                                    "GIF",
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        } else {
                            {
                                // The else branch gives one shared icon to any entry not listed by
                                // name.
                                Icon(
                                    when (category) {
                                        GlobalSearch093Category.Photo -> XionIcons.photoOutlined
                                        GlobalSearch093Category.Video -> XionIcons.videocamOutlined
                                        GlobalSearch093Category.Document -> XionIcons.insertDriveFileOutlined
                                        GlobalSearch093Category.Audio -> XionIcons.micNone
                                        GlobalSearch093Category.Link -> XionIcons.link
                                        GlobalSearch093Category.Poll -> XionIcons.descriptionOutlined
                                        else -> XionIcons.eventOutlined
                                    },
                                    null,
                                    Modifier.size(24.dp),
                                )
                            }
                        },
                        trailingContent = { Icon(XionIcons.arrowForward, null) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("global-category-${category.key}")
                            .selectable(
                                selected = selected,
                                enabled = supported,
                                role = Role.RadioButton,
                                onClick = { onCategory(category) },
                            ),
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }
    }
}

/**
 * Shared row for chat and contact results. The avatar receives a fixed fallback name when the
 * title is blank, while the title text itself is still shown as given, even if empty.
 */
@Composable
internal fun SearchDirectoryRow093(
    title: String,
    detail: String?,
    avatar: String?,
    userId: String? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            url = avatar,
            name = title.ifBlank { "Поиск" },
            size = 44.dp,
            userId = userId,
        )
        // weight(1f) gives the text column all width left after the 44dp avatar and spacing.
        // Titles wrap to two lines before ellipsizing.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // The second line appears only for non-blank detail. Chat rows pass null, so they show
            // the title alone.
            if (!detail.isNullOrBlank()) Text(
                detail,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

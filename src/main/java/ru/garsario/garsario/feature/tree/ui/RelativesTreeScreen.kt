/*
 * Shows one person of a family tree with their spouse, parents, siblings and children, and lets
 * the user open a relative, add, edit or re-parent entries, or delete the card.
 * RelativesTreeScreen collects the view model's tree and busy flows. It falls back to a message
 * screen when the tree or the focus person is missing; otherwise it builds a Scaffold whose top
 * bar, list and input-blocking overlay share MutableState holders for the open sheet and the
 * delete dialog. List callbacks write a KinSheetRequest into the sheet holder, the when block
 * turns it into a KinSheet, and each submit handler clears the request before calling the view
 * model. Opening a relative pushes a route whose path is the current path plus that id, and the
 * breadcrumbs pop back along the same path.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.tree.family.KinRelations
import ru.garsario.garsario.ui.motion.AlertDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.ui.motion.IconButton
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.input.pointer.pointerInput
import ru.garsario.garsario.app.nav.RelativesTreeRoute
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.ui.motion.TextButton
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import ru.garsario.garsario.core.util.RuFormats
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Entry composable for one tree destination. A null focusId means the tree's ego person, and a
 * null path means a path holding only the ego id.
 */
@Composable
internal fun RelativesTreeScreen(
    focusId: String?,
    path: List<String>?,
    nav: NavHostController,
    vm: RelativesTreeViewModel = hiltViewModel(),
) {
    // Leaves the screen only while it is resumed, so repeated taps don't pop extra entries.
    fun back(lifecycle: Lifecycle, nav: NavHostController, steps: Int = 1) {
        // Calls to back inside this composable resolve to this local function, not the file-level
        // one with the same check; with steps = 0 nothing is popped.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        repeat(steps) { nav.popBackStack() }
    }

    // The tree is read through a delegate here, but busy is kept as a State object so the top bar
    // and overlay read it inside their own scopes.
    val tree by vm.tree.collectAsStateWithLifecycle()
    val busy = vm.busy.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The holder object is kept, not just its value, so helper functions can set it; sheet is a
    // delegate over the same state.
    val sheetState = remember { mutableStateOf<KinSheetRequest?>(null) }
    var sheet by sheetState
    // Opens the delete-card dialog when true; the top-bar action sets it, and both dialog buttons
    // and dismissing clear it.
    val confirmState = remember { mutableStateOf(false) }
    var confirmSignOut by confirmState

    // Keyed on the view model, so collection restarts only for a new instance; showSnackbar
    // suspends until the snackbar goes away, so messages are shown one at a time.
    LaunchedEffect(vm) {
        vm.messages.collect { message -> snackbar.showSnackbar(message) }
    }

    LaunchedEffect(vm) {
        // Each close event pops one entry without the resumed check that back applies.
        vm.closed.collect { nav.popBackStack() }
    }

    // Local copy so the null check smart-casts; the delegated property cannot be smart-cast.
    val loadedTree = tree
    if (loadedTree == null) {
        SimpleMessageScreen(
            title = "",
            text = "Нет данных пользователя",
            onBack = { back(lifecycle, nav) },
        )
        return
    }

    // Example: focusId null, path null and egoId "e1" give personId "e1" and personPath ["e1"].
    val personId = focusId ?: loadedTree.egoId
    val personPath = path ?: listOf(loadedTree.egoId)
    val person = loadedTree.get(personId)
    // An id with no entry in the loaded tree shows a not-found screen instead of the tree.
    if (person == null) {
        SimpleMessageScreen(
            title = "Родня",
            text = "Запись не найдена",
            onBack = { back(lifecycle, nav) },
        )
        return
    }

    // True for the ego person: the title becomes "Моя семья", the delete action is hidden and the
    // header name falls back to "Вы".
    val isYou = personId == loadedTree.egoId
    Scaffold(
        topBar = {
            RelativesTreeContent(personPath, loadedTree, lifecycle, nav, isYou, person, confirmState, busy)
        },
        snackbarHost = { SnackbarContent(snackbar) },
        content = { inner ->
            relativesTreeContent(loadedTree, person, isYou, lifecycle, nav, personPath, personId, sheetState, busy, inner)
        }
    )

    // Only one sheet can be open, because a single nullable request selects which KinSheet
    // configuration is composed.
    when (val current = sheet) {
        is KinSheetRequest.Add -> KinSheet(
            allowed = current.allowed,
            editing = null,
            editingEgo = false,
            anchorGender = current.anchorGender,
            search = vm::search,
            onDismiss = { sheet = null },
            onSubmit = { selected, draft -> onAddConfirmed(vm, current, sheetState, selected, draft) },
        )
        is KinSheetRequest.ChangeParent -> KinSheet(
            allowed = if (current.father) KinRelations.father else KinRelations.mother,
            editing = null,
            editingEgo = false,
            anchorGender = null,
            search = vm::search,
            onDismiss = { sheet = null },
            onSubmit = { selected, draft -> onChangeParentConfirmed(vm, current, sheetState, selected, draft) },
        )
        is KinSheetRequest.Edit -> {
            // The edited person is looked up again in the current tree, so a card removed while
            // the sheet was open is not edited.
            val edited = loadedTree.get(current.personId)
            if (edited == null) {
                // Clears the request from an effect instead of writing state during composition.
                LaunchedEffect(current) { sheet = null }
            } else {
                KinSheet(
                    allowed = null,
                    editing = edited,
                    editingEgo = edited.id == loadedTree.egoId,
                    anchorGender = null,
                    search = vm::search,
                    onDismiss = { sheet = null },
                    onSubmit = { selected, draft -> onEditConfirmed(vm, current, sheetState, selected, draft) },
                )
            }
        }
        null -> Unit
    }

    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = { deleteConfirmButton(vm, personId, confirmState) },
            dismissButton = { closeButton(confirmState) },
            title = { Text("Удалить карточку?") },
            text = { Text("Карточка и связи с ней будут удалены.") },
        )
    }
}

/**
 * Returns the current request from a non-null holder.
 */
private fun sheetRequestOf(state: MutableState<KinSheetRequest>): KinSheetRequest = state.value

private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

/**
 * Shared by the top-bar action and the dialog buttons to open and close the delete dialog.
 */
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * True only in the RESUMED state; it gates both popping and navigating.
 */
internal fun isOnTop(lifecycle: Lifecycle): Boolean =
    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

// Pops only while this screen is resumed, so repeated taps during a transition are ignored.
private fun back(lifecycle: Lifecycle, controller: NavHostController, count: Int = 1) {
    // A count of 0 pops nothing, because repeat(0) runs no iterations.
    if (isOnTop(lifecycle)) repeat(count) { controller.popBackStack() }
}

/**
 * Top bar column: title, back button, a delete action for anyone but the root person, breadcrumbs
 * for paths longer than one id, and a progress bar while loading.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun RelativesTreeContent(
    list: List<String>,
    tree: KinTree,
    lifecycle: Lifecycle,
    controller: NavHostController,
    isRoot: Boolean,
    person: KinPerson,
    state: MutableState<Boolean>,
    loadingState: State<Boolean>,
) {
    Column {
        TopAppBar(
            title = {
                val title: String
                if (isRoot) {
                    title = "Моя семья"
                } else {
                    title = person.shortName.ifEmpty { "—" }
                }
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = { back(lifecycle, controller) },
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
                )
            },
            actions = {
                if (!isRoot) {
                    // Disabled while the view model is busy, so a second delete cannot be started
                    // during one in progress.
                    IconButton(
                        onClick = { setFlag(state, true) },
                        enabled = !isLoading(loadingState),
                        content = {
                            Icon(Icons.Filled.MoreVert, contentDescription = null)
                        },
                    )
                }
            },
        )
        // A path with a single id shows no crumbs. Example: with path [a, b, c], tapping crumb 0
        // pops 2 entries back to a, and crumb 1 pops 1.
        if (list.size > 1) {
            // Crumb index i pops the entries after it: lastIndex - i; the last crumb pops
            // nothing, index 0 goes back to the first person.
            Breadcrumbs(
                tree = tree,
                path = list,
                onJump = { index ->
                    val count = list.lastIndex - index
                    back(lifecycle, controller, count)
                },
            )
        }
        // While busy, the progress bar takes the place of the 4 dp spacer.
        if (isLoading(loadingState)) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

@Composable
internal fun SnackbarContent(state: SnackbarHostState) {
    SnackbarHost(hostState = state)
}

/**
 * Closes the sheet before starting the add. The cast throws unless the request is an Add, so this
 * is only wired from the Add branch.
 */
internal fun onAddConfirmed(
    viewModel: RelativesTreeViewModel,
    request: KinSheetRequest,
    sheetRequest: MutableState<KinSheetRequest?>,
    relation: String,
    draft: KinDraft,
) {
    setSheetRequest(sheetRequest, null)
    // The anchor is the focus person whose screen opened the sheet, and relation is the value the
    // sheet returned.
    viewModel.add((request as KinSheetRequest.Add).anchorId, relation, draft)
}

/**
 * Same order as the add handler: clear the sheet, then call the view model, with a cast that holds
 * only for ChangeParent requests.
 */
internal fun onChangeParentConfirmed(
    viewModel: RelativesTreeViewModel,
    request: KinSheetRequest,
    sheetRequest: MutableState<KinSheetRequest?>,
    relation: String,
    draft: KinDraft,
) {
    setSheetRequest(sheetRequest, null)
    val parent = request as KinSheetRequest.ChangeParent
    // childId is the focus person, and father says which parent slot is replaced.
    viewModel.changeParent(parent.childId, parent.father, relation, draft)
}

/**
 * Clears the sheet, then saves the draft for the person id captured when the sheet opened.
 */
internal fun onEditConfirmed(
    viewModel: RelativesTreeViewModel,
    request: KinSheetRequest,
    sheetRequest: MutableState<KinSheetRequest?>,
    editRelation: String,
    draft: KinDraft,
) {
    setSheetRequest(sheetRequest, null)
    viewModel.edit((request as KinSheetRequest.Edit).personId, draft)
}

/**
 * Cancel button for the delete dialog; it only clears the dialog flag.
 */
@Composable
internal fun closeButton(sheetOpen: MutableState<Boolean>) {
    TextButton(onClick = { setFlag(sheetOpen, false) }) { Text(text = "Отмена") }
}

/**
 * Closes the dialog first, then deletes the focus person's card; when deletion finishes, the view
 * model's close events pop this screen.
 */
@Composable
internal fun deleteConfirmButton(
    viewModel: RelativesTreeViewModel,
    personId: String,
    sheetOpen: MutableState<Boolean>,
) {
    TextButton(onClick = {
        setFlag(sheetOpen, false)
        viewModel.delete(personId)
        }) { Text(text = "Удалить") }
}

/**
 * Body of the screen: the relatives list inside the Scaffold padding, with a full-size overlay on
 * top while overlayShown is true.
 */
@Composable
internal fun relativesTreeContent(
    tree: KinTree,
    person: KinPerson,
    isEgoSelected: Boolean,
    lifecycle: Lifecycle,
    navController: NavHostController,
    path: List<String>,
    personId: String,
    sheetRequest: MutableState<KinSheetRequest?>,
    overlayShown: State<Boolean>,
    padding: PaddingValues,
) {
    Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        RelativesList(
            tree,
            person,
            isEgoSelected,
            onOpen = { p ->
                // Navigate only while this screen is the resumed destination.
                if (isOnTop(lifecycle)) {
                    // Example: path [e1] and relative id "x" push route ("x", [e1, x]), which the
                    // breadcrumbs later use to pop back.
                    navController.navigate(RelativesTreeRoute(p.id, path + p.id))
                }
            },
            onEdit = { p -> setSheetRequest(sheetRequest, KinSheetRequest.Edit(p.id)) },
            onAdd = { allowed ->
                setSheetRequest(sheetRequest, KinSheetRequest.Add(personId, allowed, person.gender))
            },
            onChangeParent = { father ->
                setSheetRequest(sheetRequest, KinSheetRequest.ChangeParent(personId, father))
            },
        )
        // The state passed in is the view model's busy flag, so the list cannot be touched while
        // an operation runs.
        if (isOverlayShown(overlayShown)) {
            // Swallows all pointer events so the list underneath cannot be touched.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        // The endless loop ends when the pointerInput coroutine is cancelled as
                        // the overlay leaves composition.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    },
            )
        }
    }
}

/**
 * Resolves the focus person's relatives from the tree and hands them, with the callbacks, to
 * relativesListItems.
 */
@Composable
private fun RelativesList(
    tree: KinTree,
    person: KinPerson,
    inTree: Boolean,
    onOpen: (KinPerson) -> Unit,
    onEdit: (KinPerson) -> Unit,
    onAdd: (List<String>) -> Unit,
    onChangeParent: (Boolean) -> Unit,
) {
    val spouse = tree.get(person.spouseId)
    val parent = tree.get(person.fatherId)
    val mother = tree.get(person.motherId)
    val siblings = tree.siblingsOf(person.id)
    val children = tree.childrenOf(person.id)
    // The larger bottom padding leaves space below the last add button.
    val contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 40.dp)
    LazyColumn(contentPadding = contentPadding) {
        relativesListItems(
            spouse,
            parent,
            mother,
            siblings,
            children,
            person,
            inTree,
            onOpen,
            onEdit,
            onAdd,
            onChangeParent,
        )
    }
}

/**
 * Single setter for the sheet holder, used both to open a sheet and to clear it with null.
 */
internal fun setSheetRequest(state: MutableState<KinSheetRequest?>, value: KinSheetRequest?) {
    state.value = value
}

/**
 * Reads the busy state at the call site, so the caller's scope is the one that recomposes.
 */
internal fun isLoading(state: State<Boolean>): Boolean = state.value

internal fun isOverlayShown(state: State<Boolean>): Boolean = state.value

// Lazy list of relatives: the focus person, the spouse, parents, siblings and children,
// each with its card or its add button.
internal fun LazyListScope.relativesListItems(
    spouse: KinPerson?,
    father: KinPerson?,
    mother: KinPerson?,
    siblings: List<KinPerson>,
    children: List<KinPerson>,
    focus: KinPerson,
    highlighted: Boolean,
    onSelect: (KinPerson) -> Unit,
    onEdit: (KinPerson) -> Unit,
    onAdd: (relations: List<String>) -> Unit,
    onChangeParent: (isFather: Boolean) -> Unit,
) {
        // Every key must be unique within the LazyColumn, so a duplicate id inside siblings or
        // children would break the list; the prefixes keep the same id apart across sections.
        item(key = "focus") {
            FocusHeader(focus, highlighted)
            Spacer(Modifier.height(20.dp))
        }

        item(key = "spouse-title") { SectionTitle("Супруг(а)") }
        // The spouse slot shows either a card keyed by id or an add button, never both.
        if (spouse != null) item(key = "spouse-${spouse.id}") {
            // Remembered lambdas keep the callbacks stable across recompositions while the
            // callback and person stay the same.
            PersonCard(spouse, null,
                remember(onSelect, spouse) { { onSelect(spouse) } },
                remember(onEdit, spouse) { { onEdit(spouse) } })
        } else item(key = "spouse-add") {
            AddButton("Добавить супруга(у)", remember(onAdd) { { onAdd(KinRelations.spouse) } })
        }
        item(key = "spouse-end") { Spacer(Modifier.height(12.dp)) }

        item(key = "parents-title") { SectionTitle("Родители") }
        // Each parent slot shows a card plus a change button that opens a ChangeParent sheet, or,
        // when empty, an add button that opens an Add sheet.
        if (father != null) {
            item(key = "father-${father.id}") { fatherCard(father, focus, onSelect, onEdit) }
            item(key = "father-change") {
                AddButton("Изменить отца", remember(onChangeParent) { { onChangeParent(true) } })
            }
        } else {
            item(key = "father-add") {
                AddButton("Добавить отца", remember(onAdd) { { onAdd(KinRelations.father) } })
            }
        }
        if (mother != null) {
            item(key = "mother-${mother.id}") { motherCard(mother, focus, onSelect, onEdit) }
            item(key = "mother-change") {
                AddButton("Изменить мать", remember(onChangeParent) { { onChangeParent(false) } })
            }
        } else {
            item(key = "mother-add") {
                AddButton("Добавить мать", remember(onAdd) { { onAdd(KinRelations.mother) } })
            }
        }
        item(key = "parents-end") { Spacer(Modifier.height(12.dp)) }

        item(key = "siblings-title") { SectionTitle("Братья / сёстры") }
        // The siblings and children sections always end with an add button, even when the list is
        // empty.
        for (sibling in siblings) {
            item(key = "sibling-${sibling.id}") { siblingCard(sibling, onSelect, onEdit) }
        }
        item(key = "siblings-add") {
            AddButton("Добавить брата/сестру", remember(onAdd) { { onAdd(KinRelations.siblings) } })
        }
        item(key = "siblings-end") { Spacer(Modifier.height(12.dp)) }

        item(key = "children-title") { SectionTitle("Дети") }
        for (child in children) {
            item(key = "child-${child.id}") { childCard(child, onSelect, onEdit) }
        }
        item(key = "children-add") {
            AddButton("Добавить сына/дочь", remember(onAdd) { { onAdd(KinRelations.children) } })
        }
        item(key = "children-end") { Spacer(Modifier.height(12.dp)) }
}

/**
 * Header for the focus person: avatar, the full name or a fallback, and a years line only when
 * birthYear is set.
 */
@Composable
internal fun FocusHeader(
    person: KinPerson,
    isEgo: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        KinAvatar(
            gender = person.gender,
            avatarUrl = person.avatarUrl,
            size = 52.dp,
            userId = person.matchedUserId,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = person.fio.ifEmpty { if (isEgo) "Вы" else "—" },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // Only the birth year is passed to the formatter; the second argument is always null
            // here.
            person.birthYear?.let { by ->
                Text(
                    RuFormats.treeLifeYears(by, null),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

@Composable
internal fun SectionTitle(title: String) {
    Text(
        title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
    )
}

/**
 * One crumb per id in path, showing the person's initial or "?" when the tree has no such id. The
 * last crumb is disabled and is the only one without a separator.
 */
@Composable
internal fun Breadcrumbs(
    tree: KinTree,
    path: List<String>,
    onJump: (Int) -> Unit
) {
    val state = rememberLazyListState()
    // Keep the newest crumb in view whenever the path grows or shrinks.
    LaunchedEffect(path.size) {
        // scrollToItem with lastIndex is called only for non-empty paths here, since the caller
        // shows crumbs only when the path has more than one id.
        state.scrollToItem(path.lastIndex)
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        state = state,
        contentPadding = PaddingValues(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        itemsIndexed(items = path) { index, id ->
            val kin = tree.get(id)
            TextButton(
                onClick = { onJump(index) },
                enabled = index != path.lastIndex
            ) {
                Text(
                    text = kin?.initial ?: "?",
                    maxLines = 1,
                )
            }
            if (index != path.lastIndex) {
                Text("›", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Fallback screen with a title, a centered message and a back button, used when the tree or the
 * person is missing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SimpleMessageScreen(
    title: String,
    text: String,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Text(text, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

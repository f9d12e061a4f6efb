package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.RelativesTreeRoute
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.ui.motion.TextButton

internal fun onAddConfirmed(
    viewModel: RelativesTreeViewModel,
    request: KinSheetRequest,
    sheetRequest: MutableState<KinSheetRequest?>,
    relation: String,
    draft: KinDraft,
) {
    // The sheet is cleared before the view model call, so it is dismissed even if the call throws.
    setSheetRequest(sheetRequest, null)
    // The unchecked cast throws ClassCastException unless the request is an Add. Callers must pair
    // this handler with that subtype.
    viewModel.add((request as KinSheetRequest.Add).anchorId, relation, draft)
}

internal fun onChangeParentConfirmed(
    viewModel: RelativesTreeViewModel,
    request: KinSheetRequest,
    sheetRequest: MutableState<KinSheetRequest?>,
    relation: String,
    draft: KinDraft,
) {
    setSheetRequest(sheetRequest, null)
    // This throws unless the request is a ChangeParent.
    val parent = request as KinSheetRequest.ChangeParent
    viewModel.changeParent(parent.childId, parent.father, relation, draft)
}

internal fun onEditConfirmed(
    viewModel: RelativesTreeViewModel,
    request: KinSheetRequest,
    sheetRequest: MutableState<KinSheetRequest?>,
    editRelation: String,
    draft: KinDraft,
) {
    setSheetRequest(sheetRequest, null)
    // This throws unless the request is an Edit. Only the draft is forwarded, and the relation is
    // not passed.
    viewModel.edit((request as KinSheetRequest.Edit).personId, draft)
}

@Composable
internal fun closeButton(sheetOpen: MutableState<Boolean>) {
    TextButton(onClick = { setSheetOpen(sheetOpen, false) }) { Text(text = "Отмена") }
}

@Composable
internal fun deleteConfirmButton(
    viewModel: RelativesTreeViewModel,
    personId: String,
    sheetOpen: MutableState<Boolean>,
) {
    // The dialog closes before the delete is issued.
    TextButton(onClick = {
        setSheetOpen(sheetOpen, false)
        viewModel.delete(personId)
        }) { Text(text = "Удалить") }
}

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
                    // Each push appends the opened id to the path, so ["a","b"] becomes
                    // ["a","b","c"] when "c" is opened.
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
        // The overlay is declared after the list, so the Box stacks it above the list.
        if (isOverlayShown(overlayShown)) {
            // Swallows all pointer events so the list underneath cannot be touched.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        // This loop never ends by itself. It stops when the overlay leaves
                        // composition and the pointerInput coroutine is cancelled.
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

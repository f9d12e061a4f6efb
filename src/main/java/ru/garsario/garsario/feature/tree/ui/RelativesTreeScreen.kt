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

@Composable
internal fun RelativesTreeScreen(
    focusId: String?,
    path: List<String>?,
    nav: NavHostController,
    vm: RelativesTreeViewModel = hiltViewModel(),
) {
    // Leaves the screen only while it is resumed, so repeated taps don't pop extra entries.
    fun back(lifecycle: Lifecycle, nav: NavHostController, steps: Int = 1) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // A steps value of zero or less pops nothing.
        repeat(steps) { nav.popBackStack() }
    }

    val tree by vm.tree.collectAsStateWithLifecycle()
    // Kept as State rather than a value, so only the children that read it recompose when it
    // changes.
    val busy = vm.busy.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var sheet by remember { mutableStateOf<KinSheetRequest?>(null) }
    var confirmSignOut by remember { mutableStateOf(false) }

    // Keyed on the view model, so the collector survives recomposition and restarts only if the
    // view model changes.
    LaunchedEffect(vm) {
        vm.messages.collect { message -> snackbar.showSnackbar(message) }
    }

    // Each close event pops one entry directly, without the resumed check that back() applies.
    LaunchedEffect(vm) {
        vm.closed.collect { nav.popBackStack() }
    }

    // A local copy lets the null check smart-cast the delegated state value.
    val loadedTree = tree
    if (loadedTree == null) {
        SimpleMessageScreen(
            title = "",
            body = "Нет данных пользователя",
            onBack = { back(lifecycle, nav) },
        )
        return
    }

    // With no focus given, the screen shows the ego. The path then also starts at the ego.
    val personId = focusId ?: loadedTree.egoId
    val personPath = path ?: listOf(loadedTree.egoId)
    val person = loadedTree.get(personId)
    if (person == null) {
        SimpleMessageScreen(
            title = "Родня",
            body = "Запись не найдена",
            onBack = { back(lifecycle, nav) },
        )
        return
    }

    val isYou = personId == loadedTree.egoId
    Scaffold(
        topBar = {
            topBarContent(
                path = personPath,
                tree = loadedTree,
                lifecycle = lifecycle,
                nav = nav,
                isYou = isYou,
                person = person,
                confirmSignOut = confirmSignOut,
                busy = busy,
            )
        },
        snackbarHost = { snackbarHostContent(host = snackbar) },
        content = { inner ->
            screenContent(
                tree = loadedTree,
                person = person,
                isYou = isYou,
                lifecycle = lifecycle,
                nav = nav,
                path = personPath,
                personId = personId,
                sheet = sheet,
                busy = busy,
                inner = inner,
            )
        }
    )

    when (val current = sheet) {
        is KinSheetRequest.Add -> KinSheet(
            allowedRelations = current.allowed,
            person = null,
            isYou = false,
            anchorGender = current.anchorGender,
            onSearch = vm::search,
            onDismiss = { sheet = null },
            onSave = { selected, draft -> saveNewPerson(vm, current, { sheet = it }, selected, draft) },
        )
        is KinSheetRequest.ChangeParent -> KinSheet(
            allowedRelations = if (current.father) KinRelations.father else KinRelations.mother,
            person = null,
            isYou = false,
            anchorGender = null,
            onSearch = vm::search,
            onDismiss = { sheet = null },
            onSave = { selected, draft -> saveParentChange(vm, current, { sheet = it }, selected, draft) },
        )
        is KinSheetRequest.Edit -> {
            // The person being edited may have left the tree since the sheet opened, for example
            // after a delete. In that case the sheet is closed instead of being shown with a stale
            // record.
            val edited = loadedTree.get(current.personId)
            if (edited == null) {
                // State is cleared from an effect rather than during composition. Keying on the
                // request runs the clear once per stale request.
                LaunchedEffect(current) { sheet = null }
            } else {
                KinSheet(
                    allowedRelations = null,
                    person = edited,
                    isYou = edited.id == loadedTree.egoId,
                    anchorGender = null,
                    onSearch = vm::search,
                    onDismiss = { sheet = null },
                    onSave = { selected, draft -> saveEdit(vm, current, { sheet = it }, selected, draft) },
                )
            }
        }
        // With no request, no sheet is shown.
        null -> Unit
    }

    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = { confirmContent(vm, personId, confirmSignOut = { confirmSignOut = it }) },
            dismissButton = { dismissContent(confirmSignOut = { confirmSignOut = it }) },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Локальных данных нет: семья хранится на сервере и загрузится снова при входе.") },
        )
    }
}

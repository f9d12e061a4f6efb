package ru.garsario.garsario.feature.tree.ui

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
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.tree.family.KinPerson
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.ui.motion.IconButton

private fun sheetRequestOf(state: MutableState<KinSheetRequest>): KinSheetRequest = state.value

private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOnTop(lifecycle: Lifecycle): Boolean =
    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

// Pops only while this screen is resumed, so repeated taps during a transition are ignored.
private fun back(lifecycle: Lifecycle, controller: NavHostController, count: Int = 1) {
    // The resumed check runs once before the loop, so all count pops happen together or none do.
    if (isOnTop(lifecycle)) repeat(count) { controller.popBackStack() }
}

@Composable
private fun RelativesTreeContent(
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
                    // An empty short name falls back to a dash so the bar never shows a blank
                    // title.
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
                    // The menu exists only for a non-root person and is disabled while loading.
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
        // Breadcrumbs appear only with two or more entries, since a single entry has nothing to go
        // back to.
        if (list.size > 1) {
            // The selected index is used directly as the number of entries to pop; index 0 pops
            // nothing, index 2 pops two.
            Breadcrumbs(
                tree = tree,
                list = list,
                onSelect = { index ->
                    val count = index
                    back(lifecycle, controller, count)
                },
            )
        }
        if (isLoading(loadingState)) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // The 4dp gap matches the default Material3 linear indicator height, so toggling
            // loading doesn't shift the content below.
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

@Composable
private fun SnackbarContent(state: SnackbarHostState) {
    SnackbarHost(hostState = state)
}

/*
 * Shows one status's comments in a modal bottom sheet, with a row for writing a new comment and a
 * dialog that confirms deletions. Data arrives through CommentsState. One-shot outcomes arrive on
 * the events flow and appear as snackbars, and a Sent event also clears the draft. Deleting takes
 * two steps: a bubble's remove action only stores the comment in toRemove, and onRemove runs only
 * after the dialog is confirmed. The list scrolls to its last item when it grows after the first
 * finished load.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.TextButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsSheet(
    state: CommentsState,
    events: Flow<CommentsEvent>,
    canDelete: (StatusComment) -> Boolean,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
    onRemove: (StatusComment) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Caps the comment list area at 70% of the screen height; for example, a screenHeightDp of 800
    // gives a maximum of 560.dp.
    val max = LocalConfiguration.current.screenHeightDp.dp * 0.7f
    // Keyed on the status id, so opening a different status starts with an empty draft, while the
    // text survives configuration changes for the same status.
    var draft by rememberSaveable(state.item.id) { mutableStateOf("") }
    // Plain remember, so a pending deletion is not kept across configuration changes.
    var toRemove by remember { mutableStateOf<StatusComment?>(null) }
    val listState = rememberLazyListState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Each snackbar is launched in its own coroutine because showSnackbar suspends until
    // dismissed; awaiting it inline would stall collection of later events.
    LaunchedEffect(events) {
        events.collect { e ->
            when (e) {
                is CommentsEvent.Sent -> {
                    // The draft is cleared only when the send is reported, so a failed send keeps
                    // the typed text.
                    draft = ""
                    scope.launch { snackbar.showSnackbar(e.text) }
                }
                is CommentsEvent.Removed -> scope.launch { snackbar.showSnackbar(e.text) }
                is CommentsEvent.Error -> scope.launch { snackbar.showSnackbar(e.text) }
            }
        }
    }

    // Scroll to the newest comment when the list grew after it was first shown.
    var lastSeenSize by remember(state.item.id) { mutableIntStateOf(-1) }
    // With -1 as the start value, the first finished load only records the size. If 5 items load,
    // nothing scrolls and 5 is stored. Growing to 6 passes the range check and scrolls to index 5.
    // Shrinking from 6 to 5 after a delete fails the check, so nothing scrolls.
    LaunchedEffect(state.loading, state.items.size) {
        // Loading passes are skipped so they neither scroll nor count as the first shown size.
        if (state.loading) return@LaunchedEffect
        val size = state.items.size
        if (lastSeenSize in 0 until size) {
            listState.animateScrollToItem(size - 1)
        }
        lastSeenSize = size
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("comments", style = GutiaTypography.h3)
            GutiaTag(state.items.size.toString())
        }
        // A blank author falls back to the "(member)" label.
        WTag(
            leading = WTagLeading(resolve(for_member(state.item.author)), s = 16 to 16),
            text = state.item.author.ifBlank { "(member)" },
            variant = WTagVariant.Sub,
            size = WTagSize.S,
        )
        Spacer(Modifier.height(8.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 0.dp, max = max)
                .clip(RoundedCornerShape(12.dp))
                .background(GutiaColors.Raised)
                .padding(8.dp),
        ) {
            // Branch order sets priority: loading beats error, error beats empty, and only a
            // loaded, error-free, non-empty state shows the list.
            when {
                state.loading -> Row(Modifier.fillMaxWidth().padding(24.dp), Arrangement.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.5.dp)
                }
                state.error != null -> StatusMessage(state.error)
                state.items.isEmpty() -> StatusMessage("no comments")
                else -> LazyColumn(state = listState) {
                    for (c in state.items) {
                        // Keying items by comment id keeps each bubble's identity when comments
                        // are added or removed.
                        item(key = c.id) {
                            CommentBubble(
                                comment = c,
                                canDelete = canDelete(c),
                                onRemove = { toRemove = c },
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Input is disabled while sending, while loading, or when the status has a blank
            // author; the placeholder checks the blank author first.
            GutiaInput(
                value = draft,
                onValueChange = { draft = it },
                placeholder = when {
                    state.item.author.isBlank() -> "(member) scope required"
                    state.loading -> "loading…"
                    else -> "write a comment…"
                },
                enabled = !state.sending && !state.loading && state.item.author.isNotBlank(),
                newlines = Newlines.Flat(),
                maxLength = StatusConst.CommentMaxLength,
                modifier = Modifier.weight(1f),
            )
            // Sends the trimmed draft, and the enabled check on isNotBlank keeps whitespace-only
            // drafts from being sent.
            GutiaButton(
                onClick = { onSend(draft.trim()) },
                variant = GutiaVariant.Primary,
                loading = state.sending,
                enabled = draft.isNotBlank() && !state.sending,
            ) { Icon(GutiaIcons.Send, contentDescription = null, modifier = Modifier.size(16.dp)) }
        }
        // The snackbar host is placed inside the sheet, so event messages appear within it.
        GutiaSnackbarHost(snackbar)
    }

    // toRemove is cleared before onRemove is called, so the dialog closes even if removal later
    // fails.
    toRemove?.let { c ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            confirmButton = {
                Button(onClick = {
                    toRemove = null
                    onRemove(c)
                }) { Text("delete") }
            },
            dismissButton = {
                TextButton(onClick = { toRemove = null }) { Text("cancel") }
            },
            title = { Text("delete comment?") },
            text = { Text("remove this comment from the status") },
        )
    }
}

package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField

// Body of the comments bottom sheet: the header, the list or its loading and empty
// states, the comment input row with the send button, and the snackbar host.
@Composable
fun CommentsSheetContent(
    sheetHeight: Dp,
    snackbarHostState: SnackbarHostState,
    commentsState: CommentsState,
    listState: LazyListState,
    onCommentAction: (StatusComment) -> Unit,
    replyTarget: MutableState<StatusComment?>,
    commentText: MutableState<String>,
    onSend: (String) -> Unit,
    modalBottomSheetScope: ColumnScope
) {
    // The sheet keeps a fixed height. imePadding shrinks the content from below when the keyboard
    // opens, so the input row stays above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sheetHeight)
            .imePadding()
    ) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Комментарии", modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Weight 1f gives the list area all the height left after the header and input row,
            // which keeps the input row pinned to the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // Loading is checked first, so the spinner replaces the list while loading even if
                // items are already present. The empty message shows only once loading has
                // finished.
                when {
                    commentsState.loading ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center))

                    commentsState.items.isEmpty() ->
                        Text(
                            "Пока нет комментариев",
                            modifier = Modifier.align(Alignment.Center),
                            style = MaterialTheme.typography.bodyLarge
                        )

                    else ->
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // Keying by id keeps each row's state and the scroll position when
                            // comments are added or removed. Ids must be unique, because
                            // LazyColumn throws on duplicate keys.
                            items(commentsState.items, key = { it.id }) { comment ->
                                CommentItem(
                                    comment = comment,
                                    onAction = onCommentAction,
                                    replyTarget = replyTarget
                                )
                            }
                        }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The field grows up to four lines, then scrolls its text.
                OutlinedTextField(
                    value = readCommentText(commentText),
                    onValueChange = { writeCommentText(commentText, it) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Комментарий") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    maxLines = 4,
                    minLines = 1
                )
                Spacer(Modifier.width(8.dp))
                // The button is disabled while sending, so a second tap cannot start another send
                // until sending clears.
                FilledIconButton(
                    onClick = { sendComment(onSend, commentText) },
                    modifier = Modifier.size(52.dp),
                    enabled = !commentsState.sending
                ) {
                    if (commentsState.sending)
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                    else
                        Icon(XionIcons.send, contentDescription = "Отправить комментарий")
                }
            }
        }
        // Declared after the Column so it draws on top. The 64.dp bottom padding matches the input
        // row height (52 button + 4 top + 8 bottom), lifting snackbars above it.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 64.dp)
        )
    }
}

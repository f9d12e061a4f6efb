/*
 * Holds the shared actions for a piece of content: a reaction emoji table, copying text to the
 * clipboard, forwarding text, a row of reaction counts and a floating context menu. The menu and
 * the counts row both draw their emoji from contentReactions, and reaction types are matched
 * against the caller's own reaction string (mine) to mark one chip as selected. Every reaction or
 * action tapped in the menu first calls close and then runs its callback. The caller is expected
 * to compose ContentActions only while the menu should be visible.
 */
package ru.garsario.garsario.feature.channels

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.feature.feed.data.ReactionGroup
import ru.garsario.garsario.feature.share.ShareActivity
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.MotionLabel
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Keys are reaction type strings compared with ReactionGroup.type and mine. A linked map keeps
 * insertion order, so the menu strip always lists the emoji in this order.
 */
val contentReactions = linkedMapOf(
    "like" to "👍", "love" to "❤️", "laugh" to "😁", "fire" to "🔥", "cherish" to "🥰",
    "clap" to "👏", "dislike" to "👎", "wow" to "😮", "sad" to "😢",
)

fun copyContent(context: Context, text: String) {
    // Casts the service to ClipboardManager and replaces the current primary clip.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is the clip's description label; only the text becomes the pasted
    // content.
    clipboard.setPrimaryClip(ClipData.newPlainText("HEON", text))
}

/** Пересылка текста через ShareActivity. */
fun forwardContent(context: Context, text: String) {
    // The intent names ShareActivity explicitly, so it is not offered to other apps. It carries
    // ACTION_SEND, a text/plain type and the text in EXTRA_TEXT.
    context.startActivity(
        Intent(context, ShareActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text),
    )
}

/** Группированные реакции под постом/сообщением; своя — подсвечена. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReactionCounts(groups: List<ReactionGroup>, mine: String?, onReact: (String) -> Unit) {
    // FlowRow wraps chips onto new lines when the groups do not fit one row.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Draws one chip per group in list order. A type missing from contentReactions falls back
        // to "♥", so a group ("party", 3) shows "♥ 3". A null mine leaves every chip unselected.
        groups.forEach { group ->
            FilterChip(
                selected = mine == group.type,
                onClick = { onReact(group.type) },
                label = { MotionLabel("${contentReactions[group.type] ?: "♥"} ${group.count}") },
            )
        }
    }
}

/**
 * Контекстное меню содержимого:
 * сверху полоса реакций, под ней — карточка содержимого с кнопками.
 */
@Composable
fun ContentActions(
    text: String,
    mine: String?,
    react: ((String) -> Unit)?,
    actions: List<Pair<String, () -> Unit>>,
    close: () -> Unit,
    anchorBounds: IntRect? = null,
) {
    // Read here, in the caller's composition, before the menu builds its own content.
    val localDensity = LocalDensity.current
    // expanded is fixed to true; dismissing only calls close, and hiding the menu is left to the
    // caller.
    FloatingContextMenu103(
        expanded = true,
        onDismissRequest = close,
        anchorBounds = anchorBounds,
        reactions = react?.let {
            {
                // When react is null, the reactions slot is null and no strip is drawn. Nine 26sp
                // chips can be wider than the screen, hence the horizontal scroll.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a chip closes the menu before reporting its type, even when the chip
                    // is already selected.
                    contentReactions.forEach { (type, emoji) ->
                        FilterChip(
                            selected = mine == type,
                            onClick = { close(); react(type) },
                            label = {
                                Text(
                                    emoji,
                                    fontSize = 26.sp,
                                )
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                        )
                    }
                }
            }
        },
        content = {
            // Внутри меню используется плотность внешней композиции.
            CompositionLocalProvider(LocalDensity provides localDensity) {
            // The test tag marks the card-and-buttons column.
            Column(
                modifier = Modifier.testTag("content-actions").fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank text, including only whitespace, shows the placeholder instead. The
                // preview is capped at two lines and 64dp high.
                Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
                    Text(
                        text = text.ifBlank { "Фото или видео" },
                        modifier = Modifier.heightIn(max = 64.dp).padding(8.dp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Column {
                    // Buttons follow the list order, and each one closes the menu before running
                    // its action.
                    actions.forEach { (label, action) ->
                        TextButton(
                            onClick = { close(); action() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) {
                            // The error colour is chosen by checking whether the label starts with
                            // "Удалить", so changing that label text also changes its colour.
                            Text(
                                label,
                                modifier = Modifier.fillMaxWidth(),
                                color = if (label.startsWith("Удалить"))
                                    MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
                // Bottom spacing under the last button.
                Spacer(Modifier.height(12.dp))
            }
            }
        },
    )
}

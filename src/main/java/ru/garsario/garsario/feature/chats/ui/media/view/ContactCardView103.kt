/*
 * Renders a chat attachment as a tappable contact card. ContactCardView103 first builds a preview
 * from the attachment's own fields with metadataContactPreview110, and only when that returns null
 * asks the loader obtained through the Hilt entry point. It folds the file opener's download state
 * and the upload argument into one busy flag. On tap it launches the opener and passes any
 * non-null result to a snack popup. ContactCardContent103 is the stateless layout that draws this
 * state.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.common.quickTap
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

@Composable
fun ContactCardView103(
    att: Attachment,
    upload: Upload?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the application context, so the entry point lookup runs once rather than on every
    // recomposition.
    val previews = remember(context.applicationContext) {
        EntryPointAccessors
            .fromApplication(context.applicationContext, ContactPreviewEntryPoint103::class.java)
            .contactPreview103()
    }
    val media = rememberChatMedia()
    val auth by media.auth().state.collectAsStateWithLifecycle()
    // Recomputed only when the contact name, phones or kind change. A null result means the card
    // must fall back to the fetched preview.
    val intrinsicPreview = remember(
        att.contactName,
        att.contactPhones,
        att.kind,
    ) { metadataContactPreview110(att) }
    val cachedUrl = att.url
    val cachedSize = att.size
    val cachedUserId = auth.user?.id
    val cachedStatus = auth.status
    // Resets to null whenever the url, size, user id or auth status changes. A result loaded under
    // one session is therefore not shown after a login or logout until the effect loads it again.
    var fetchedPreview by remember(cachedUrl, cachedSize, cachedUserId, cachedStatus) { mutableStateOf<ContactPreview103?>(null) }
    val fileOpener = media.fileOpener()
    val downloads by fileOpener.downloading.collectAsStateWithLifecycle()
    // True while the opener lists this url as downloading. This both drives the spinner and holds
    // back the fetch below.
    val loading = att.url in downloads
    // Restarts on the same keys plus loading and the intrinsic preview. When a download ends,
    // loading flips to false and the fetch runs then.
    LaunchedEffect(cachedUrl, cachedSize, loading, cachedUserId, cachedStatus, intrinsicPreview) {
        if (intrinsicPreview == null && !loading) {
            fetchedPreview = previews.load(att)
        }
    }
    val scope = rememberCoroutineScope()
    val snack = remember { MediaSnackState() }

    Box(modifier = modifier) {
        // A preview built from attachment metadata always wins over a fetched one.
        val preview = intrinsicPreview ?: fetchedPreview
        val progressFraction = upload?.fraction
        val showLoader = loading || upload != null
        // Rebuilt whenever a captured value changes, so a tap never acts on a stale loading or
        // upload state.
        val openContact = remember(loading, upload, scope, fileOpener, context, att) {
            {
                // Taps are ignored while downloading or uploading, so a second open cannot start
                // during a transfer.
                if (!loading && upload == null) {
                    scope.launch {
                        fileOpener.open(context, att)?.let { snack.show(it) }
                    }
                }
            }
        }

        ContactCardContent103(
            preview = preview,
            busy = showLoader,
            fraction = progressFraction,
            onOpen = openContact,
        )

        MediaSnackPopup(state = snack)
    }
}

@Composable
fun ContactCardContent103(
    preview: ContactPreview103?,
    busy: Boolean,
    fraction: Float?,
    onOpen: () -> Unit,
) {
    val tint = LocalContentColor.current

    Row(
        modifier = Modifier
            .widthIn(max = MEDIA_WIDTH)
            .heightIn(min = 72.dp)
            .clip(RoundedCornerShape(8.dp))
            .quickTap("Открыть контакт", onOpen)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) {
            // A known upload fraction gives a determinate ring, and anything else spins without
            // progress. The value is clamped, so 1.3 draws a full ring and -0.2 an empty one.
            if (fraction != null) {
                CircularProgressIndicator(
                    progress = { fraction.coerceIn(0f, 1f) },
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.dp,
                    color = tint,
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.dp,
                    color = tint,
                )
            }
        } else {
            Icon(XionIcons.contactsOutlined, contentDescription = null, modifier = Modifier.size(28.dp), tint = tint)
        }
        Spacer(Modifier.width(10.dp))

        // With fill false, the column takes only its text width but never more than the space left
        // after the icon and spacer.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            // A null preview, a null name or a blank name all fall back to the fixed placeholder
            // label.
            val displayName = preview?.name?.takeIf { it.isNotBlank() } ?: "Контакт"
            Text(
                text = displayName,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = tint,
            )
            // Draws one line per phone. Nothing is drawn when the preview is null or has no
            // phones.
            preview?.phones?.forEach { phone ->
                Text(
                    text = phone,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = tint,
                )
            }
            // This hint line is always shown, whatever the preview holds.
            Text(
                text = "Открыть / добавить в контакты",
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = tint,
            )
        }
    }
}

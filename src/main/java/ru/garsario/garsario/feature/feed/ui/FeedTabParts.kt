package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.feed.data.PostPhoto
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

// Small pieces of the Feed tab (FeedTab.kt) and of the screens that show post photos.

@Composable
internal fun TopBarTitle() = Text("Лента")

@Composable
internal fun ChannelsLabel() = Text("Каналы")

@Composable
internal fun FabContent() = Icon(XionIcons.Edit, "Новая запись")

@Composable
internal fun CenterProgress() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Ошибка первой загрузки с кнопкой повтора; пока повтор идёт, кнопка показывает спиннер. */
@Composable
internal fun ErrorRetry(text: String, onRetry: () -> Unit, loading: Boolean = false) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onRetry, enabled = !loading) {
            if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else RetryLabel()
        }
    }
}

@Composable
internal fun LazyItemScope.FeedItemContent(
    posts: List<PostItem>,
    index: Int,
    onLike: (PostItem) -> Unit,
    onComments: (PostItem) -> Unit,
    onDelete: (PostItem) -> Unit,
    onOpenPhoto: (PostItem, Int) -> Unit,
    onReport: (PostItem) -> Unit,
) {
    val content = remember(posts, onLike, onComments, onDelete, onOpenPhoto, onReport) {
        FeedListItemContent(posts, onLike, onComments, onDelete, onOpenPhoto, onReport)
    }
    content(this, index)
}

@Composable
internal fun LoadingMoreIndicator() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

@Composable
internal fun RetryLabel() = Text("Повторить")

@Composable
internal fun ConfirmButtonLabel() = Text("Удалить")

@Composable
internal fun DismissButtonLabel() = Text("Отмена")

/** Фото поста на весь экран, листаются вбок; открывается на [index]. */
@Composable
fun PhotoViewer(photos: List<PostPhoto>, index: Int, onDismiss: () -> Unit) {
    if (photos.isEmpty()) return
    val pager = rememberPagerState(initialPage = index.coerceIn(0, photos.lastIndex)) { photos.size }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                AsyncImage(
                    model = AppConfig.mediaUrl(photos[page].url),
                    contentDescription = "Фото ${page + 1} из ${photos.size}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                Icon(XionIcons.Close, "Закрыть", tint = Color.White)
            }
        }
    }
}

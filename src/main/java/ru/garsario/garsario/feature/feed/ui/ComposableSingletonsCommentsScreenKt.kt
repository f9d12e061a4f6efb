/*
 * Holds fixed Compose content lambdas (icons, hints, dialog titles and button captions) as object
 * fields, so callers can pass the same lambda instance on every recomposition instead of building
 * a new one. Fields with a RowScope or LazyItemScope receiver can run only inside a row or a lazy
 * list item. No field holds state, and the centred header lambda reuses another field as its
 * Surface content.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

object ComposableSingletonsCommentsScreenKt {
    internal val lambda1638690079: @Composable () -> Unit = { Icon(XionIcons.ErrorOutline, null) }

    /**
     * Empty-list message; the LazyItemScope receiver lets it serve directly as a lazy list item
     * body.
     */
    internal val lambda1753113697: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Пока нет комментариев", modifier = Modifier.padding(12.dp))
    }

    /**
     * Label for the rounded header below, which passes it to Surface as content, so it takes no
     * receiver.
     */
    internal val lambda2001247877: @Composable () -> Unit = {
        Text(
            text = "Начало обсуждения",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * RowScope receivers match the content slot of Material buttons, so these caption lambdas fit
     * there directly.
     */
    internal val lambda1346324624: @Composable RowScope.() -> Unit = { Text(text = "Копировать") }

    internal val lambda_677083513: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda_1723572780: @Composable () -> Unit = { Text(text = "Удалить публикацию?") }

    internal val lambda1493878789: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The fill is surfaceVariant at 90% opacity, with 20dp rounded corners.
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f),
                content = lambda2001247877,
            )
        }
    }

    /**
     * Unlike the error icon, this icon and the send icon pass a content description.
     */
    internal val lambda651506035: @Composable () -> Unit = { Icon(XionIcons.Share, "Переслать выбранное") }

    internal val lambda_1362212205: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda_1849285931: @Composable RowScope.() -> Unit = { Text(text = "Удалить") }

    internal val lambda_161974019: @Composable () -> Unit =
        { Icon(XionIcons.Send, contentDescription = "Отправить") }

    internal val lambda_498664771: @Composable RowScope.() -> Unit = { Text(text = "Удалить") }

    internal val lambda1815387157: @Composable () -> Unit = { Text(text = "Комментарий…") }

    /**
     * Several fields hold the same caption, but each is a separate instance, so editing one leaves
     * the others unchanged.
     */
    internal val lambda1330805812: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda226783788: @Composable () -> Unit = { Text(text = "Удалить комментарий?") }

    internal val lambda_1039094277: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambda_2038307300: @Composable () -> Unit = { Text(text = "Пожаловаться") }
}

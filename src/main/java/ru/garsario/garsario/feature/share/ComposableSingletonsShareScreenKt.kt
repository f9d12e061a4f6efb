/*
 * Holds fixed composable content blocks as properties of one object, so each lambda is created
 * once and the same instance can be reused across recompositions. Their receivers differ:
 * LazyItemScope for list items, RowScope for row-based slots such as buttons.
 */
package ru.garsario.garsario.feature.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Shared composable lambdas used by [ShareScreen].
 */
internal object `ComposableSingletons$ShareScreenKt` {
    val `lambda$_1401002327`: @Composable () -> Unit = { Text("\u041f\u043e\u0438\u0441\u043a\u2026") }
    /**
     * This icon has a content description, so accessibility services announce it, unlike the send
     * icon below, whose description is null.
     */
    val `lambda$738965157`: @Composable () -> Unit = {
        Icon(
            imageVector = XionIcons.search,
            contentDescription = "\u041f\u043e\u0438\u0441\u043a",
        )
    }

    /**
     * These three headers take LazyItemScope so they can be passed straight in as lazy-list item
     * content, each rendering SectionHeader with a fixed title.
     */
    val `lambda$1748355084`: @Composable LazyItemScope.() -> Unit = { SectionHeader("Часто общаетесь") }
    val `lambda$_1280541427`: @Composable LazyItemScope.() -> Unit = { SectionHeader("Недавние чаты") }
    val `lambda$_14470642`: @Composable LazyItemScope.() -> Unit = { SectionHeader("Контакты") }

    val `lambda$2056128778`: @Composable RowScope.() -> Unit = { Text("Разрешить доступ к контактам") }

    val `lambda$1432147576`: @Composable () -> Unit = { Text("Отправка…") }
    /**
     * Empty block: any slot given it renders nothing.
     */
    val `lambda$_2083106700`: @Composable () -> Unit = {}
    val `lambda$_1075431311`: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val `lambda$_1372386770`: @Composable () -> Unit = { Text("Не отправлено") }
    val `lambda$_422236969`: @Composable RowScope.() -> Unit = { Text("Понятно") }
    val `lambda$588686606`: @Composable () -> Unit = { Text("Добавьте сообщение…") }

    // Send button content: icon, gap, short label
    val `lambda$_364002`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = XionIcons.send,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Отпр.")
    }
}

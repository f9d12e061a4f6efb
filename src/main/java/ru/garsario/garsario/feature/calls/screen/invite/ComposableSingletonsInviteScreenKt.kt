/*
 * Holds the invite screen's fixed composable pieces: the title, the close and clear icons, the
 * search icon and placeholder, the recent-calls and everyone section headers, and the labels for
 * people already in the call or invited and awaiting an answer. Each is a val on a singleton
 * object, so every use shares one lambda instance instead of creating a new one.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

object ComposableSingletonsInviteScreenKt {
    internal val `lambda$-636999430`: @Composable () -> Unit = {
        Text("Кого позвать")
    }

    internal val `lambda$473838682`: @Composable () -> Unit = {
        Icon(
            XionIcons.Close, "Закрыть", Modifier.size(28.dp)
        )
    }

    internal val `lambda$-804410245`: @Composable () -> Unit = {
        Icon(XionIcons.Search, null)
    }

    internal val `lambda$426882298`: @Composable () -> Unit = {
        Text(
            "Поиск по имени"
        )
    }

    internal val `lambda$1071707760`: @Composable () -> Unit = {
        Icon(
            XionIcons.Close,
            "Очистить"
        )
    }

    /**
     * These two take LazyItemScope as receiver, so unlike the others they can only run as lazy
     * list item content.
     */
    internal val `lambda$296700345`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Недавние звонки")
    }

    internal val `lambda$-980322142`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Все")
    }

    internal val `lambda$-895723345`: @Composable () -> Unit = {
        Text(
            "Уже в разговоре"
        )
    }

    internal val `lambda$1115450086`: @Composable () -> Unit = {
        Text(
            "Позван, ждём ответа"
        )
    }
}

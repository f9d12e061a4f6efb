/*
 * Holds fixed composable lambdas for the section screens: retry and cancel button labels, a create
 * action with an add icon, and a sent-to-moderator notice with an acknowledgement button. Each
 * lambda is an object property, so it exists only once.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Shared composable lambdas for the section screens. */
internal object `ComposableSingletons$SectionUiKt` {

    /**
     * This lambda draws nothing, so any slot that receives it stays empty.
     */
    internal val `lambda$-1597584127`: @Composable RowScope.() -> Unit = { }

    internal val `lambda$666206900`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$-924138623`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * The null contentDescription leaves the icon without an accessibility label, so the icon is
     * treated as decorative next to its text.
     */
    internal val `lambda$1456926316`: @Composable () -> Unit = {
        Icon(imageVector = XionIcons.Add, contentDescription = null)
    }

    internal val `lambda$-473304533`: @Composable () -> Unit = {
        Text("Создать")
    }

    internal val `lambda$-1243929257`: @Composable () -> Unit = {
        Text("Отправлено модератору")
    }

    internal val `lambda$-1353229696`: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }
}

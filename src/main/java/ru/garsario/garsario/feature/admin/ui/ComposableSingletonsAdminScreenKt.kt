/*
 * Supplies fixed composable content for the admin screen as read-only properties of one object:
 * header and search-field labels, a search icon, lazy-list items for the loading and empty-result
 * states, and a label for a row-scoped slot. The receiver type decides where each lambda can be
 * passed: the LazyItemScope ones only into lazy list item content, and the RowScope one only into
 * slots that lay out their children in a row.
 */
@file:Suppress("UNUSED_PARAMETER", "ktlint:standard:function-naming")

package ru.garsario.garsario.feature.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Lambdas вынесены в синглтоны для стабильной идентичности между рекомпозициями. */
object `ComposableSingletons$AdminScreenKt` {
    internal val `lambda$1362413187`: @Composable () -> Unit =
        {
            Text("Админ-панель")
        }

    internal val `lambda$795943230`: @Composable () -> Unit =
        {
            Text("Имя, фамилия или логин")
        }

    internal val `lambda$380895645`: @Composable () -> Unit =
        {
            Icon(imageVector = XionIcons.search, contentDescription = null)
        }

    internal val `lambda$-1183504891`: @Composable LazyItemScope.() -> Unit =
        {
            CenteredProgress()
        }

    /**
     * The muted color is computed from the current theme background on each composition, so the
     * empty-result hint follows theme switches.
     */
    internal val `lambda$1524665320`: @Composable LazyItemScope.() -> Unit =
        {
            val mutedTextOn =
                mutedTextOn(
                    MaterialTheme.colorScheme.background,
                )
            Text(
                text = "Никого не нашлось",
                modifier =
                    Modifier.padding(
                        vertical = 8.dp,
                    ),
                color = mutedTextOn,
            )
        }

    internal val `lambda$1867862502`: @Composable RowScope.() -> Unit =
        {
            Text("Отмена")
        }
}

/*
 * Holds fixed composable slots for the call effects sheet: a close icon, the search field
 * placeholder, the leading search icon, a clear-search icon, and row-scoped labels for showing or
 * removing all effects. Each value is created once and reused wherever the sheet passes it as a
 * slot, so none of them read state or take parameters.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal object `ComposableSingletons$CallEffectsSheet129Kt` {

    val `lambda$1902378967`: @Composable () -> Unit = {
        Icon(
            XionIcons.close,
            "Закрыть эффекты",
        )
    }

    val `lambda$_670607228`: @Composable () -> Unit = {
        Text(
            "Поиск эффектов",
        )
    }

    val `lambda$48221446`: @Composable () -> Unit = {
        Icon(XionIcons.search, null /* decorative */)
    }

    val `lambda$_1292544320`: @Composable () -> Unit = {
        Icon(
            XionIcons.close, "Очистить поиск эффектов",
        )
    }

    val `lambda$1949835764`: @Composable RowScope.() -> Unit = {
        Text(
            "Показать все эффекты",
        )
    }

    /**
     * Centered alignment keeps this label balanced if it wraps onto two lines inside its row.
     */
    val `lambda$_1259504734`: @Composable RowScope.() -> Unit = {
        Text(
            "Убрать все эффекты", textAlign = TextAlign.Center,
        )
    }
}

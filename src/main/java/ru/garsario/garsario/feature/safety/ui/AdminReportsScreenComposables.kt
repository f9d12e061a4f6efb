/*
 * Supplies fixed Compose slot content for the admin reports screen: back and refresh icons, an
 * empty-list item and labels for the reject, delete, retry and cancel buttons. Each lambda is
 * created once with the object and reused wherever the screen passes it to a slot.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

object AdminReportsScreenComposables {
    internal val backIconContent: @Composable () -> Unit = {
        Icon(XionIcons.arrowBack, contentDescription = "Назад")
    }

    internal val refreshIconContent: @Composable () -> Unit = {
        Icon(XionIcons.refresh, contentDescription = "Обновить")
    }

    /**
     * The LazyItemScope receiver is needed for fillParentMaxSize, which sizes the Box to the
     * list's viewport. The single empty-state item therefore fills the whole list area, with its
     * text at the top-start corner.
     */
    internal val emptyReportsItemContent: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillParentMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            CenterText("Открытых жалоб нет")
        }
    }

    internal val rejectButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отклонить")
    }

    internal val deleteContentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Удалить контент")
    }

    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}

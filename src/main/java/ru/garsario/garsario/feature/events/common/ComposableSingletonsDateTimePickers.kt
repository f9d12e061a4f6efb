/*
 * Holds fixed composable lambdas that draw the Russian labels for the date and time picker
 * dialogs. Each lambda is an object property, so it is created once and then reused.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the date and time picker dialogs. */
internal object `ComposableSingletons$DateTimePickersKt` {

    /**
     * The RowScope receiver lets this lambda go into a Row-scoped content slot, such as a button's
     * content.
     */
    internal val `lambda$1322301748`: @Composable RowScope.() -> Unit = {
        Text(text = "ОК")
    }

    internal val `lambda$1892573554`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * This lambda has no RowScope receiver, so it fits a plain content slot, such as a dialog
     * title.
     */
    internal val `lambda$1978623761`: @Composable () -> Unit = {
        Text(text = "Выберите время")
    }

    internal val `lambda$-583623544`: @Composable RowScope.() -> Unit = {
        Text(text = "ОК")
    }

    internal val `lambda$-513975670`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
}

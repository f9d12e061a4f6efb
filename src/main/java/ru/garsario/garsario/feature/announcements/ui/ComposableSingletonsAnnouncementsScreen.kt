/*
 * Holds fixed Russian labels as composable lambdas in a singleton object, so each read of a field
 * returns the same lambda instance.
 */
package ru.garsario.garsario.feature.announcements.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared text slots used by the announcements screen.
 */
internal object ComposableSingletonsAnnouncementsScreen {
    val lambda1475234128: @Composable () -> Unit = {
        Text("Объявления")
    }

    val lambda787676819: @Composable () -> Unit = {
        Text("Новое объявление")
    }

    val lambda857819789: @Composable () -> Unit = {
        Text("Текст объявления для всех…")
    }

    /**
     * The RowScope receiver fits Row-based slots such as Material 3 button content, while the
     * receiverless lambdas fit plain slots.
     */
    val lambda1610820806: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    val lambda1704922612: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val lambda1925624981: @Composable () -> Unit = {
        Text("Опубликовать")
    }

    /**
     * Shows the same text as the receiverless lambda above but is a separate field because its
     * RowScope type differs.
     */
    val lambda1974450051: @Composable RowScope.() -> Unit = {
        Text("Опубликовать")
    }
}

/*
 * Holds fixed content slots for the call screenshot flow: an empty slot, a cancel label, the
 * prompt to choose a chat for the snapshot, and a message saying no chats are available.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$CallScreenshotKt` {

    // Empty content slot
    val `lambda$_303530073`: @Composable () -> Unit = {
    }

    val `lambda$365224778`: @Composable RowScope.() -> Unit = {
        Text(
            "Отмена",
        )
    }

    val `lambda$2145102371`: @Composable () -> Unit = {
        Text(
            "Выберите чат для снимка",
        )
    }

    /**
     * Scoped to LazyItemScope so the list can emit this message as an item when it has no chats to
     * show.
     */
    val `lambda$1786402194`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Доступных чатов пока нет",
        )
    }
}

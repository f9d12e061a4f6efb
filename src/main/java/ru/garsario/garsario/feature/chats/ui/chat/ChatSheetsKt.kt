/*
 * Each value is a fixed Compose lambda that captures no state, so one instance can be reused as
 * the content of a text, button or icon slot; the RowScope receivers fit slots that lay out their
 * content in a row.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Shared, capture-free composable lambdas used by the chat sheets.
object `ComposableSingletons$ChatSheetsKt` {
    /**
     * Shows the Russian "Done" label in a row slot.
     */
    internal val `lambda$_14146326`: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val `lambda$1471883457`: @Composable () -> Unit = {
        Text("Выделить текст")
    }

    internal val `lambda$_868255177`: @Composable () -> Unit = {
        Text("Поиск")
    }

    /**
     * One of three separate "Cancel" labels; this one and the next use the default text style.
     */
    internal val `lambda$_11460801`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$_1442041460`: @Composable () -> Unit = {
        Text("Закрепить на…")
    }

    internal val `lambda$_1134711291`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$_186659325`: @Composable RowScope.() -> Unit = {
        Text("Закрепить")
    }

    /**
     * Unlike the other "Cancel" labels, this one uses titleMedium typography.
     */
    internal val `lambda$680836075`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * The "Close" content description lets accessibility services announce this icon.
     */
    internal val `lambda$605538952`: @Composable () -> Unit = {
        Icon(XionIcons.Close, "Закрыть")
    }

    internal val `lambda$_151373839`: @Composable () -> Unit = {
        Text("Поиск по ФИО…")
    }

    /**
     * With a null content description, accessibility services treat this search icon as
     * decorative.
     */
    internal val `lambda$482925170`: @Composable () -> Unit = {
        Icon(XionIcons.Search, null)
    }
}

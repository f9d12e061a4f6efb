/*
 * Holds fixed composable lambdas with no captured state: a title text, a back-arrow icon and two
 * lazy-list item bodies, one with a no-connection note and one with a centered progress indicator.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Shared composable lambdas for the message info screen.
internal object `ComposableSingletons$MessageInfoScreenKt` {
    internal val `lambda$1025864448`: @Composable (() -> Unit) = { Text(text ="Данные") }

    internal val `lambda$1519106976`: @Composable (() -> Unit) = { Icon(XionIcons.arrowBack, "Назад") }

    /**
     * The LazyItemScope receiver lets this be passed as a lazy-list item's content; the note says
     * there is no connection and the data will show once it returns.
     */
    internal val `lambda$-389677425`: @Composable LazyItemScope.() -> Unit = {
        Note("Нет связи. Данные покажем, когда она появится.")
    }

    /**
     * Full width plus 24.dp padding on every side centers the indicator horizontally in its own
     * list row.
     */
    internal val `lambda$-1887296826`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(24.dp), contentAlignment = Alignment.Center
        ) { 
            CircularProgressIndicator()
        }
    }
}

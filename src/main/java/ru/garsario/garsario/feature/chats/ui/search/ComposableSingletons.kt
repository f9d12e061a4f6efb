/*
 * Keeps the search screen's icons, retry label and loading spinner as lambdas stored once in
 * object fields, so every caller gets the same lambda instance instead of building a new one. The
 * receiver types let the retry label go into a RowScope content slot such as a Button's and the
 * spinner into a LazyItemScope item.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Иммутабельные composable-лямбды экрана поиска сообщений.
 */
internal object ComposableSingletons {
    /**
     * The description "Назад" is what screen readers announce for the back control.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(XionIcons.arrowBack, "Назад")
    }

    /**
     * A null contentDescription makes screen readers skip this icon. Its 26.dp size matches the
     * clear icon.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(XionIcons.search, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(26.dp))
    }

    /** Крестик очистки строки. */
    val closeIcon: @Composable () -> Unit = {
        Icon(XionIcons.close, "Стереть", modifier = androidx.compose.ui.Modifier.size(26.dp))
    }

    /** Текст кнопки повтора. Receiver — RowScope как в Button content. */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }

    /** Спиннер подгрузки. Receiver — LazyItemScope для items. */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
            // The full-width box centres the spinner, and its 24.dp vertical padding gives the
            // item its height.
            CircularProgressIndicator()
        }
    }
}

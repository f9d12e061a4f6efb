/*
 * Holds fixed Compose lambdas for the YouTube card texts: a white padded badge and three button
 * labels. As top-level values, each one is a single shared instance and is not rebuilt on
 * recomposition.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val youTubeBadgeLabel: @Composable () -> Unit = {
    Text(
        text = "\u25B6  YouTube",
        modifier = Modifier.padding(12.dp),
        color = Color.White
    )
}

/**
 * These take RowScope as receiver, so they can be passed straight into a Material button's content
 * slot.
 */
internal val closePlayerLabel: @Composable RowScope.() -> Unit = { Text(text = "Закрыть плеер") }

internal val openYouTubeLabel: @Composable RowScope.() -> Unit = { Text(text = "Открыть YouTube") }

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Закрыть",
        color = Color.White
    )
}

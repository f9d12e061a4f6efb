package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val addStatusLambda: @Composable RowScope.() -> Unit = {
    Text("Добавить статус")
}

/**
 * File-private, so StatusFeedViews.kt can declare the same name without clashing.
 */
private val retryButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * File-private, so it coexists with the same-named val in StatusAuthorList.kt.
 */
private val retryButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

/*
 * Holds reusable composable lambdas: four are empty content slots, two of them with a RowScope
 * receiver, and the last draws the Material 3 bottom-sheet drag handle.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.garsario.garsario.ui.motion

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val lambda1864092123: @Composable () -> Unit = {}

    val lambda1588014275: @Composable RowScope.() -> Unit = {}

    val lambda1224366472: @Composable () -> Unit = {}

    val lambda407953642: @Composable RowScope.() -> Unit = {}

    val lambda215144090: @Composable () -> Unit =
        { BottomSheetDefaults.DragHandle() }
}

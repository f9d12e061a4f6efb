/*
 * Suspends while the given bottom sheet state animates to hidden.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.material3.SheetState

internal suspend fun hideAudioDevicePickerSheet(sheetState: SheetState) =
  sheetState.hide()

/*
 * Shows each emitted string in a snackbar. showSnackbar suspends until dismissal, so messages
 * appear one at a time.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

private fun FirstSnackbarCollector(
    snackbar: SnackbarHostState,
): FlowCollector<String> = FlowCollector { msg -> snackbar.showSnackbar(msg) }

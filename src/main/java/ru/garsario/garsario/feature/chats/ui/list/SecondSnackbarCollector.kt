/*
 * Shows each emitted string as a snackbar. The next message waits until the current one is
 * dismissed.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

private fun SecondSnackbarCollector(
    snackbar: SnackbarHostState,
): FlowCollector<String> = FlowCollector { msg -> snackbar.showSnackbar(msg) }

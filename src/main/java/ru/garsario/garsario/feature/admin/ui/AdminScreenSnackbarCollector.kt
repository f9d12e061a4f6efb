/*
 * Shows each emitted string as a snackbar; emit suspends until that snackbar is dismissed.
 */
package ru.garsario.garsario.feature.admin.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

class AdminScreenSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}

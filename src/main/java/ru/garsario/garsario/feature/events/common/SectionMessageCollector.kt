package ru.garsario.garsario.feature.events.common

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/** Shows each message in the host's snackbar. */
fun SectionMessageCollector(host: SnackbarHostState) =
    FlowCollector<String> { host.showSnackbar(it) }

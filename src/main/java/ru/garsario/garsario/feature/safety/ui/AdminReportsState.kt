/*
 * Holds the admin reports screen state; busyId names the report being processed, and null means
 * none is.
 */
package ru.garsario.garsario.feature.safety.ui

import ru.garsario.garsario.feature.safety.data.AdminReport

data class AdminReportsState(
    val items: List<AdminReport> = emptyList(),
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val notSupported: Boolean = false,
    val busyId: String? = null,
)

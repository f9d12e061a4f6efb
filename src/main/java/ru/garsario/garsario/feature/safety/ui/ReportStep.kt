/*
 * Sealed states for the reporting flow: Idle, then Choosing for a ReportTarget, then Done with
 * flags about blocking.
 */
package ru.garsario.garsario.feature.safety.ui

import ru.garsario.garsario.feature.safety.data.ReportTarget

// ── Reporting ────────────────────────────────────────────────────────────────

sealed interface ReportStep {
    data object Idle : ReportStep
    /**
     * A new Choosing starts with sending false and no error unless both are passed.
     */
    data class Choosing(val target: ReportTarget, val sending: Boolean = false, val error: String? = null) : ReportStep
    data class Done(val target: ReportTarget, val offerBlock: Boolean, val blocking: Boolean = false) : ReportStep
}

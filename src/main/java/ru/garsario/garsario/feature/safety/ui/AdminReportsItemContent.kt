/*
 * Draws one row of a lazy list of admin reports: for each index it reads the report, passes the
 * current busy state to ReportCard, and on an action stores the report and action pair in confirm
 * rather than acting at once.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Pair
import ru.garsario.garsario.feature.safety.data.AdminReport
import ru.garsario.garsario.feature.safety.data.ReportAction

class AdminReportsItemContent(
    private val items: List<AdminReport>,
    private val state: State<AdminReportsState>,
    private val confirm: MutableState<Pair<AdminReport, ReportAction>?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Index must be within items, or this throws.
        val report = items[index]
        // Actions are only enabled while no report is being processed.
        ReportCard(
            report = report,
            busy = state.value.busyId == report.id,
            enabled = state.value.busyId == null,
            onAction = { action -> confirm.value = report to action }
        )
    }
}

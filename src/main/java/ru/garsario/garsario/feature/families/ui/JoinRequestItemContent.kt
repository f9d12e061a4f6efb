/*
 * Draws row index of a join-request lazy list as a JoinRequestCard. It fetches the request at that
 * index and checks whether its id is in the state's busy set. It builds approve and reject
 * callbacks and keeps them in the composer, so the same callback objects are reused on
 * recomposition until vm or the request instance changes.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.garsario.garsario.feature.families.data.JoinRequest

internal class JoinRequestItemContent(
    private val items: List<JoinRequest>,
    private val state: FamilyModerationViewModel.UiState,
    private val vm: FamilyModerationViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The 0x6 bits hold the change state of scope; when they are zero, the composer is asked,
        // and the result is recorded as 0x4 for changed or 0x2 for unchanged.
        if (`$changed` and 0x6 == 0) {
            `$changed` = `$changed` or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same check for index in the 0x30 bits: 0x20 means changed, 0x10 means unchanged.
        if (`$changed` and 0x30 == 0) {
            `$changed` = `$changed` or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skipping is possible only when the masked flags equal 0x92, meaning scope and index are
        // both unchanged (0x2, 0x10), 0x80 is set and 0x1 is clear. Otherwise the body runs.
        if (composer.shouldExecute(`$changed` and 0x93 != 0x92, `$changed` and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index comes from the lazy list; an index outside items throws here.
            val r = items[index]
            composer.startReplaceGroup(-174654530)
            sourceInformation(composer, "CN(r)*118@5308L36,119@5385L37,115@5165L284:FamilyModerationScreen.kt#49ffq1")
            val busy = state.busy.contains(r.id)
            sourceInformationMarkerStart(composer, -1945292339, "CC(remember):FamilyModerationScreen.kt#9igjgp")
            // Uses `or` rather than `||` so both changedInstance calls run, since each also stores
            // the current value for the next comparison.
            val approveInvalid = composer.changedInstance(vm) or composer.changedInstance(r)
            var approveValue = composer.rememberedValue()
            // A new action is created on first composition (Empty) or when vm or r is a different
            // instance; otherwise the stored one is kept, so onApprove stays stable.
            if (approveInvalid || approveValue === Composer.Empty) {
                approveValue = ApproveJoinAction(vm, r)
                composer.updateRememberedValue(approveValue)
            }
            sourceInformationMarkerEnd(composer)
            val onApprove = approveValue as () -> Unit
            sourceInformationMarkerStart(composer, -1945289874, "CC(remember):FamilyModerationScreen.kt#9igjgp")
            val rejectInvalid = composer.changedInstance(vm) or composer.changedInstance(r)
            var rejectValue = composer.rememberedValue()
            if (rejectInvalid || rejectValue === Composer.Empty) {
                rejectValue = RejectJoinAction(vm, r)
                composer.updateRememberedValue(rejectValue)
            }
            sourceInformationMarkerEnd(composer)
            val onReject = rejectValue as () -> Unit
            // JoinRequest's stability flags are passed as the card's change bits.
            JoinRequestCard(r, busy, onApprove, onReject, composer, JoinRequest.`$stable`)
            // Closes the group opened by startReplaceGroup above; the two must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

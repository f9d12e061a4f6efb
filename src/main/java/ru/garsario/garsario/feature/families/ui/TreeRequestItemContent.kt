/*
 * Draws row index of a tree-change-request lazy list as a TreeRequestCard. The card receives the
 * request, the state's familyTree and a busy flag, which is true when the request id is in the
 * state's busy set. Approve and reject callbacks are kept in the composer and rebuilt only when vm
 * or the request instance changes.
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
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest

internal class TreeRequestItemContent(
    private val items: List<TreeChangeRequest>,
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
        // Skips only when the masked flags equal 0x92, meaning scope and index are unchanged, 0x80
        // is set and 0x1 is clear; otherwise the body runs.
        if (composer.shouldExecute(`$changed` and 0x93 != 0x92, `$changed` and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws here.
            val r = items[index]
            composer.startReplaceGroup(1466621715)
            sourceInformation(composer, "CN(r)*151@6690L36,152@6767L37,147@6488L343:FamilyModerationScreen.kt#49ffq1")
            // The same tree from state goes to every row; it is read fresh on each run of this
            // body.
            val tree = state.familyTree
            val busy = state.busy.contains(r.id)
            sourceInformationMarkerStart(composer, -1892346115, "CC(remember):FamilyModerationScreen.kt#9igjgp")
            // `or` runs both changedInstance calls, so each one stores its value for the next
            // comparison.
            val approveInvalid = composer.changedInstance(vm) or composer.changedInstance(r)
            var approveValue = composer.rememberedValue()
            // A new ApproveTreeAction is built on first composition (Empty) or when vm or r
            // changes identity; otherwise the stored one is reused.
            if (approveInvalid || approveValue === Composer.Empty) {
                approveValue = ApproveTreeAction(vm, r)
                composer.updateRememberedValue(approveValue)
            }
            sourceInformationMarkerEnd(composer)
            val onApprove = approveValue as () -> Unit
            sourceInformationMarkerStart(composer, -1892343650, "CC(remember):FamilyModerationScreen.kt#9igjgp")
            val rejectInvalid = composer.changedInstance(vm) or composer.changedInstance(r)
            var rejectValue = composer.rememberedValue()
            // Same rule for the reject callback, which uses its own stored slot.
            if (rejectInvalid || rejectValue === Composer.Empty) {
                rejectValue = RejectTreeAction(vm, r)
                composer.updateRememberedValue(rejectValue)
            }
            sourceInformationMarkerEnd(composer)
            val onReject = rejectValue as () -> Unit
            // The change bits use 3 bits per argument: r's stability in the low bits, and
            // FamilyTree's shifted left by 3 for the tree argument.
            TreeRequestCard(r, tree, busy, onApprove, onReject, composer, TreeChangeRequest.`$stable` or (FamilyTree.`$stable` shl 3))
            // Closes the group opened by startReplaceGroup above.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

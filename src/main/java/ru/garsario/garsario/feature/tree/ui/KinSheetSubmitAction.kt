/*
 * Bundles the kin sheet's form state, coroutine scope, sheet state and submit callback into one
 * no-argument function object, so a caller can pass a plain () -> Unit that forwards everything to
 * kinSheetSubmit. It holds MutableState references rather than their values, so each call reads
 * the fields as they are at that moment, not as they were when the object was built.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinMatch

// Действие отправки формы родственника: передаёт всё состояние листа в функцию отправки.
private class KinSheetSubmitAction(
    private val editingEgo: Boolean,
    private val scope: CoroutineScope,
    private val lastName: MutableState<String>,
    private val firstName: MutableState<String>,
    private val middleName: MutableState<String>,
    private val secondName: MutableState<String>,
    private val maidenName: MutableState<String>,
    private val gender: MutableState<String>,
    private val birth: MutableState<LocalDate?>,
    private val birthYearOnly: MutableState<Boolean>,
    private val visKolen: MutableState<Int>,
    private val showBirthYearInTree: MutableState<Boolean>,
    private val picked: MutableState<KinMatch?>,
    private val nameError: MutableState<Boolean>,
    private val sheetState: SheetState,
    private val onSubmit: (String, KinDraft) -> Unit,
    private val relation: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Arguments are passed by position in constructor order. Several share the type
        // MutableState<String>, so reordering either list would swap fields without a compile
        // error.
        kinSheetSubmit(
            editingEgo,
            scope,
            lastName,
            firstName,
            middleName,
            secondName,
            maidenName,
            gender,
            birth,
            birthYearOnly,
            visKolen,
            showBirthYearInTree,
            picked,
            nameError,
            sheetState,
            onSubmit,
            relation,
        )
    }
}

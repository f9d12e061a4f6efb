/*
 * Compose effect cleanup: leaving composition calls cancelForm on the bound recovery view model.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.runtime.DisposableEffectResult

class PasswordRecoveryDispose internal constructor(private val vm: PasswordRecoveryViewModel127) : DisposableEffectResult {

    override fun dispose() {
        vm.cancelForm()
    }

}

/*
 * Collects record-screen events and turns each into a UI side effect: a snackbar message, a camera
 * and microphone permission request, or closing the screen.
 */
package ru.garsario.garsario.feature.statuses.ui.record

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class RecordVideoEventCollector(
    private val scope: CoroutineScope,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val snackbar: SnackbarHostState,
    private val onCloseNow: State<() -> Unit>,
) : FlowCollector<RecordEvent> {
    /**
     * Reads the State on each use, so the newest close callback runs rather than one captured at
     * construction.
     */
    private val closeAction: () -> Unit
        get() = onCloseNow.value

    override suspend fun emit(value: RecordEvent) {
        when (value) {
            is RecordEvent.Toast -> scope.launch { snackbar.showSnackbar(value.text) }
            RecordEvent.RequestPermissions -> permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            RecordEvent.Close -> closeAction()
        }
    }
}

package ru.garsario.garsario.feature.calls.screen

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary

/** Exposes the call notice queue and the call summary to [CallNoticesHost]. */
@HiltViewModel
class CallNoticesViewModel @Inject constructor(
    /** The notice queue the host shows. */
    val notices: CallNotices,
    callApi: CallApi,
) : ViewModel() {
    /** Read by the host to tell whether the call screen is open during an active call. */
    val summary: StateFlow<CallSummary> = callApi.summary
}

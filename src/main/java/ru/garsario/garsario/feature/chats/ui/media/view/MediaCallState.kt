/*
 * Hilt ViewModel that re-exposes CallApi.summary unchanged, so screens can observe the current
 * call summary, or null, without holding CallApi.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary

@HiltViewModel
class MediaCallState @Inject constructor(calls: CallApi) : ViewModel() {
    val call: StateFlow<CallSummary?> = calls.summary
}

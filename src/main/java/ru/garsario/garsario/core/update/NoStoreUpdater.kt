package ru.garsario.garsario.core.update

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Inert updater: always reports up to date and never starts an update flow. */
object NoStoreUpdater : StoreUpdater {
    /**
     * State is a fixed default and never changes.
     */
    override val state: StateFlow<StoreUpdateState> = MutableStateFlow(StoreUpdateState())
    override suspend fun check() = StoreCheck.UpToDate
    /**
     * Always false. onFlowResult and completeUpdate do nothing.
     */
    override fun startFlexible(launcher: ActivityResultLauncher<IntentSenderRequest>) = false
    override fun onFlowResult(accepted: Boolean) {}
    override fun completeUpdate() {}
}

package ru.garsario.garsario.feature.devices.data

/** Outcome of confirming a device link. */
sealed interface ConfirmResult {
    data class Failed(val message: String, val retryable: Boolean) : ConfirmResult
    /**
     * deviceName is nullable, so callers must handle a link without a name.
     */
    data class Linked(val deviceName: String?) : ConfirmResult
}

package ru.garsario.garsario.feature.safety.data

/**
 * Failed and NotSupported are typed Nothing, so covariant out T lets them stand for any
 * SafetyResult<T>.
 */
sealed interface SafetyResult<out T> {
    data class Ok<T>(val value: T) : SafetyResult<T>
    data class Failed(val message: String) : SafetyResult<Nothing>
    /** The operation is not supported by the backend. */
    data object NotSupported : SafetyResult<Nothing>
}

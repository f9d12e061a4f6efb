/*
 * Lists the outcomes a push-target load can report, from rejected input to STORED.
 */
package ru.garsario.garsario.core.push

enum class PushTargetResult076 {
    INVALID,
    UNAUTHENTICATED,
    AUTH_REQUIRED,
    IN_FLIGHT,
    STALE,
    UNAVAILABLE,
    FAILED,
    STORED,
}

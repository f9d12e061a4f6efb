/*
 * Lists the eight outcome kinds that a push response reports through its result field.
 */
package ru.garsario.garsario.core.update

enum class InstallationPushResult077 {
    OFF,
    STALE,
    ACCEPTED,
    RETRY,
    AUTH_WAIT,
    SUSPEND,
    OPERATION_TERMINAL,
    STREAM_TERMINAL,
}

/*
 * Busy phase of the statuses feature, where Idle means no work.
 */
package ru.garsario.garsario.feature.statuses.ui

enum class StatusesBusy {
    Idle,
    Preparing,
    Uploading,
}

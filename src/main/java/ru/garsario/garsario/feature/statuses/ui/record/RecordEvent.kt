/*
 * Closed set of events: Close, RequestPermissions, and Toast carrying its text.
 */
package ru.garsario.garsario.feature.statuses.ui.record

sealed interface RecordEvent {
    data object Close : RecordEvent
    data object RequestPermissions : RecordEvent
    data class Toast(val text: String) : RecordEvent
}

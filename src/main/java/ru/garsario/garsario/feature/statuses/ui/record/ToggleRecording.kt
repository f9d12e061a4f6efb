/*
 * Starts a recording when idle, or stops the current one and shows its preview.
 */
package ru.garsario.garsario.feature.statuses.ui.record

private suspend fun RecordVideoViewModel.toggleRecording(recordingNow: Boolean) {
    if (recordingNow) stopAndPreview() else start()
}

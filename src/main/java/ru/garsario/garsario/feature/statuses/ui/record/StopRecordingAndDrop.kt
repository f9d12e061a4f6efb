package ru.garsario.garsario.feature.statuses.ui.record

/** Остановить запись без окна превью и удалить записанный файл. */
private suspend fun RecordVideoViewModel.stopRecordingAndDrop() {
    // Drops whatever stopRecording returns, so nothing reaches preview.
    media.drop(stopRecording(notify = true))
}

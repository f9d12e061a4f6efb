package ru.garsario.garsario.feature.statuses.ui.record

/** Достигли лимита — мягко завершаем и показываем превью. */
private suspend fun RecordVideoViewModel.stopAndPreviewAtMaxDuration() {
    // Same path as a manual stop, so the limit also ends in preview.
    stopAndPreview()
}

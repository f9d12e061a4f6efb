package ru.garsario.garsario.core.update

import kotlinx.coroutines.delay

/**
 * Раз в секунду публикует состояние загрузки, пока корутину не отменят.
 */
private suspend fun watchDownload(meter: UpdateService.DownloadMeter, service: UpdateService) {
    while (true) {
        // The delay comes first, so the first publish happens one second after start.
        delay(1000L)
        publishDownload(meter, service)
    }
}

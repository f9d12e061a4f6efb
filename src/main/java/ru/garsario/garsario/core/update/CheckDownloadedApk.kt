/*
 * Asks the service's installer to inspect a downloaded file and returns its ApkCheck.
 */
package ru.garsario.garsario.core.update

import java.io.File

private suspend fun checkDownloadedApk(service: UpdateService, file: File): ApkCheck =
    service.installer.inspect(file)

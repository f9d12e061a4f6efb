package ru.garsario.garsario.core.update

import java.io.File

/** Скачанный файл годен к установке только если это наш APK с ожидаемым [AppVersionInfo.versionCode]. */
suspend fun isDownloadReady(service: UpdateService, file: File, info: AppVersionInfo): Boolean =
    (service.installer.inspect(file) as? ApkCheck.Ok)?.versionCode == info.versionCode

package ru.garsario.garsario.core.update

import java.io.File

/** Удаляет скачанный файл. */
private suspend fun deleteDownloadedFileRetry(file: File): Boolean = file.delete()

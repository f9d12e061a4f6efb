package ru.garsario.garsario.core.update

import java.io.File

/** Удаляет скачанный файл. */
private suspend fun deleteDownloadedFile(file: File): Boolean = file.delete()

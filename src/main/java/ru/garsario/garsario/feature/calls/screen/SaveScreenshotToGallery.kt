package ru.garsario.garsario.feature.calls.screen

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import java.io.File
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoBaker

/**
 * Persist a freshly captured screenshot in the system Gallery. On API 29+ this goes
 * through [PhotoBaker]. Pre-29 falls back to the classic public Pictures/HEON directory
 * and a media scan.
 */
private fun saveScreenshotToGallery(context: Context, file: File): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return PhotoBaker.saveToGallery(context, file, file.name)
    }
    @Suppress("DEPRECATION")
    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HEON")
    // Throws IllegalStateException when the folder neither exists nor can be created.
    check(dir.isDirectory || dir.mkdirs())
    val out = File(dir, file.name)
    // Throws if a file with this name already exists, because overwrite defaults to false.
    file.copyTo(out)
    android.media.MediaScannerConnection.scanFile(
        context, arrayOf(out.absolutePath), arrayOf("image/jpeg"), null,
    )
    return true
}

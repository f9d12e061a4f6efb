/*
 * Writes image to file as JPEG at quality 94, and check throws if compress reports failure.
 */
package ru.garsario.garsario.feature.calls.screen

import java.io.File
import java.io.FileOutputStream

private fun writeBitmapJpeg(file: File, image: android.graphics.Bitmap) {
    FileOutputStream(file).use { check(image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 94, it)) }
}

package ru.garsario.garsario.testing

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A small picture written to the app's cache, as a content Uri of the app's FileProvider, the way a picker hands
 * one over. FileProvider keeps the roots of the first context it served in a static map, while every Robolectric
 * test has a cache directory of its own, so the map is emptied first.
 */
fun pictureUri(context: Context, name: String, format: String): Uri {
    val file = File(context.cacheDir, name)
    ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, file)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return FileProvider.getUriForFile(context, context.packageName + ".updates", file)
}

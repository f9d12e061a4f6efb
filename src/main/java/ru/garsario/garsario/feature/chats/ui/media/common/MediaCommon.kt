/*
 * Shared chat-media helpers: they turn an Attachment into a local file or remote media URL for
 * playback and Coil loading, and choose a cache-only bubble image. They also hold permission and
 * app-settings helpers that walk a Context up to its Activity. rememberBubbleImageModel ties the
 * image part together: it watches the auto-download cache revision, asks isOnDisk whether the full
 * image is cached, and builds the request through bubbleCacheRequest090.
 */
package ru.garsario.garsario.feature.chats.ui.media.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest

import dagger.hilt.android.EntryPointAccessors

import java.io.File

import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment

// Цвет уже прослушанного голосового сообщения.
internal val LocalVoiceListenedColor: ProvidableCompositionLocal<Color> =
    staticCompositionLocalOf<Color> { Color(0xFF0B63CE) }

/**
 * Медиа-синглтоны через Hilt EntryPoint приложения, доступные из любого места composition.
 */
@Composable
internal fun rememberChatMedia(): ChatMediaEntryPoint =
    run { val ctx = LocalContext.current.applicationContext
        // Keyed on the application context, so the entry-point lookup runs once and is kept across
        // recompositions instead of being repeated each time.
        remember(ctx) { EntryPointAccessors.fromApplication(ctx, ChatMediaEntryPoint::class.java) }
    }


/**
 * The authority is the package name plus ".updates", so the file must lie under a path that
 * provider declares, or getUriForFile throws IllegalArgumentException.
 */
internal fun Context.fileProviderUri(file: File): Uri =
    FileProvider.getUriForFile(this, "$packageName.updates", file)

// Локальный файл, если он есть, иначе URL медиа.
internal fun Attachment.playbackUri(): String? = localPath?.let { Uri.fromFile(File(it)).toString() }
    ?: AppConfig.mediaUrl(url)

// Модель для Coil: локальный файл или URL медиа.
internal fun Attachment.imageModel(): Any? = localPath?.let { File(it) } ?: AppConfig.mediaUrl(url)

@Composable
internal fun rememberBubbleImageModel(att: Attachment): Any? {
    val context = LocalContext.current
    val ctx = context
    val cacheRev by rememberChatMedia().autoMedia().cacheRevision.collectAsStateWithLifecycle()
    val full = att.url
    val thumb = att.thumbUrl
    // Модель пересобирается при смене ревизии кэша; полная картинка берётся,
    // только если она уже на диске, иначе превью.
    return remember(full, thumb, att.localPath, cacheRev) {
        att.localPath?.let { File(it) } ?: run {
        val f = AppConfig.mediaUrl(att.url)
        val t = AppConfig.mediaUrl(att.thumbUrl)
        // If the full URL is on disk it wins; otherwise the thumbnail is used, and with no
        // thumbnail the full URL is used anyway, which with network disabled loads only once it
        // reaches the cache.
        bubbleCacheRequest090(ctx, if (f != null && isOnDisk(ctx, f)) f else t ?: f)
    } }
}

// Запрос только из кэша: сеть отключена.
internal fun bubbleCacheRequest090(context: Context, data: Any?): ImageRequest =
    ImageRequest.Builder(context)
        .data(data)
        .networkCachePolicy(CachePolicy.DISABLED)
        .build()

// Закэширован ли url на диске.
internal fun isOnDisk(context: Context, url: String): Boolean = try {
    // A missing disk cache or key gives null, which compares unequal to true; use closes the
    // snapshot at once, and any exception also counts as not cached.
    SingletonImageLoader.get(context).diskCache?.openSnapshot(url)?.use { true } == true
} catch (e: Exception) { false }

// Выдано ли разрешение.
internal fun Context.hasPermission(perm: String): Boolean =
    ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED


/**
 * Peels ContextWrapper layers until an Activity appears; a chain that ends in a non-wrapper
 * context gives null.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

// Право не выдано и система больше не спросит.
internal fun Context.permissionBlocked(perm: String): Boolean {
    // Without an Activity the rationale check cannot run, so the permission is reported as not
    // blocked.
    val act = findActivity() ?: return false
    return !hasPermission(perm) && !ActivityCompat.shouldShowRequestPermissionRationale(act, perm)
}

internal fun Context.openAppSettings() {
    try {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context such as the
        // application context; if the settings screen cannot be opened, the exception is dropped
        // and nothing happens.
        startActivity(
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: Exception) { }
}

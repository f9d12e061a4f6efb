/*
 * Loads an avatar as a circle-cropped software Bitmap sized to the platform's large notification
 * icon. It returns null when the URL is rejected, the load fails, or the load times out. The URL
 * must first pass safeNotificationAvatarUrl, and only then does the shared Coil image loader run
 * the request.
 */
package ru.garsario.garsario.core.push

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.request.transformations
import coil3.toBitmap
import coil3.transform.CircleCropTransformation
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull

// Подгружает круглый аватар для уведомления через Coil. Любой сбой или таймаут —
// тихо null: уведомление покажется без фото.
@Singleton
class NotificationAvatars @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {

    /**
     * Null, blank or disallowed URLs return null before any loading starts; a non-success Coil
     * result also becomes null through the as? cast.
     */
    suspend fun load(url: String?): Bitmap? {
        val safeUrl = safeNotificationAvatarUrl(url) ?: return null
        return try {
            // Yields null if loading takes longer than 3000 ms.
            withTimeoutOrNull(LOAD_TIMEOUT_MS) {
                // A single value is passed to size(), so width and height are both bounded by this
                // pixel size.
                val px = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
                val request = ImageRequest.Builder(context)
                    .data(safeUrl)
                    .size(px)
                    .transformations(CircleCropTransformation())
                    // Нужен программный Bitmap, а не аппаратный.
                    .allowHardware(false)
                    .build()
                (SingletonImageLoader.get(context).execute(request) as? SuccessResult)
                    ?.image
                    ?.toBitmap()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; only other
            // exceptions become null.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged, not the URL or message.
            Log.d(TAG, "фото для уведомления не загрузилось: ${e.javaClass.simpleName}")
            null
        }
    }

    private companion object {
        const val TAG = "XionPush"
        // Таймаут загрузки фото.
        const val LOAD_TIMEOUT_MS = 3_000L
    }
}

/*
 * Captures the screen during a call and either sends it to a work chat or saves it to the device
 * gallery. CallScreenshotEffect runs one LaunchedEffect that may show a chat picker or ask for
 * storage permission, and waits on CompletableDeferred values for the answer. It then waits two
 * frames and checks that the call and account are unchanged before copying the window into a
 * bitmap. The bitmap becomes a temporary JPEG that goes to the view model or MediaStore. Errors
 * become toasts, and cancellation propagates. The finally block recycles the bitmap, deletes the
 * file and calls onDone, whether the capture succeeded, failed or was cancelled.
 */
package ru.garsario.garsario.feature.calls.screen

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.RecipientNamesViewModel
import ru.garsario.garsario.feature.chats.ui.media.common.findActivity
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.TextButton
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import ru.garsario.garsario.feature.chats.ui.list.rowTime
import java.time.Instant

/**
 * toChat picks the destination: true sends to a chat, false saves to the gallery. onDone runs once
 * the effect's work ends, whether it succeeded, failed or was cancelled.
 */
@Composable
fun CallScreenshotEffect(
    room: String?,
    toChat: Boolean,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val vm: CallScreenshotModel = hiltViewModel()
    // A non-null value shows the picker dialog with these chats, and setting it back to null hides
    // it.
    val targets = remember { mutableStateOf<List<ChatSummary>?>(null) }
    // Completed with a chat id or with null on dismiss or cancel. Only the first completion
    // counts, and the effect awaits it.
    val chosen = remember { CompletableDeferred<String?>() }

    if (targets.value != null) {
        // Obtained only while the dialog is shown. names maps chat ids to display names.
        val recipientsVm: RecipientNamesViewModel = hiltViewModel()
        val names by recipientsVm.names.collectAsStateWithLifecycle()
        AlertDialog(
            onDismissRequest = {
                targets.value = null
                chosen.complete(null)
            },
            confirmButton = {},
            title = {
                Column {
                    Text("Отправить снимок")
                    Text(
                        "Выберите рабочий чат",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            },
            text = {
                LazyColumn {
                    val list = targets.value ?: emptyList()
                    items(list, key = { it.id }) { chat ->
                        val unavailable = chat.archived || chat.readOnly || chat.peerBlocked
                        Card(
                            enabled = !unavailable,
                            onClick = {
                                targets.value = null
                                chosen.complete(chat.id)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(
                                    names[chat.id] ?: "Название защищено",
                                    style = MaterialTheme.typography.labelLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(bottom = 6.dp),
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        chat.lastText ?: "Нет сообщений",
                                        color = MaterialTheme.colorScheme.secondary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Text(
                                        when {
                                            chat.peerBlocked -> "Запрещён"
                                            chat.readOnly -> "Закрыт"
                                            chat.archived -> "Архив"
                                            else -> rowTime(chat.lastAt, Instant.now())
                                        },
                                        color = MaterialTheme.colorScheme.secondary,
                                        style = MaterialTheme.typography.labelSmall,
                                        modifier = Modifier.padding(start = 8.dp),
                                    )
                                }
                            }
                        }
                    }
                    // Adds an empty-state row when there are no chats to offer.
                    if (targets.value.isNullOrEmpty()) {
                        item { Text("Нет доступных чатов") }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    targets.value = null
                    chosen.complete(null)
                }) { Text("Отмена") }
            },
        )
    }

    // Completed with the grant result from the launcher. Because the effect runs once, it is
    // awaited at most once.
    val permissionResult = remember { CompletableDeferred<Boolean>() }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { permissionResult.complete(it) }

    // The Unit key runs the capture once per entry into composition, and leaving composition
    // cancels it.
    LaunchedEffect(Unit) {
        // Declared outside try so finally can release whatever was created before a failure.
        var bitmap: Bitmap? = null
        var file: File? = null
        try {
            // The account captured here is compared by vm.valid at each checkpoint, so a switch
            // mid-capture aborts.
            val account = vm.account()
            val targetChat = if (toChat) {
                // Without a preset target the user picks a chat from the dialog
                vm.target(room) ?: run {
                    if (!vm.valid(room, account)) {
                        throw IllegalStateException("Звонок или аккаунт уже изменился")
                    }
                    targets.value = vm.targets()
                    // A dismissed dialog yields null and becomes a CancellationException, which
                    // the catch rethrows without a toast.
                    chosen.await() ?: throw CancellationException("Выбор отменён")
                }
            } else {
                null
            }
            // Only gallery saves on API levels below 29 need this runtime permission to write to
            // shared storage.
            if (!toChat &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (!permissionResult.await()) {
                    throw IllegalStateException("Разрешите сохранение снимков в галерею")
                }
            }
            // Let two frames pass before capturing the screen
            withFrameNanos {}
            withFrameNanos {}
            // Checked again because the dialog or the permission prompt may have taken arbitrary
            // time.
            if (!vm.valid(room, account)) {
                throw IllegalStateException("Звонок или аккаунт уже изменился")
            }

            val activity = context.findActivity() ?: throw IllegalStateException("Не удалось получить экран")
            val window = activity.window
            // Secure windows are refused up front instead of capturing a blank image.
            if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                throw IllegalStateException("Этот экран защищён от снимков")
            }
            val decor = window.decorView
            // A zero size means the window is not laid out yet, and createBitmap would reject it.
            if (decor.width <= 0 || decor.height <= 0) throw IllegalStateException("Экран ещё не готов")
            // A full-size ARGB_8888 bitmap uses 4 bytes per pixel, for example 1080x2400 gives
            // 10,368,000 bytes.
            val result = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            bitmap = result
            val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // NonCancellable makes the code wait for PixelCopy's callback even if the effect
                // is cancelled. Finally therefore cannot recycle the bitmap while the copy may
                // still write into it.
                withContext(NonCancellable) {
                    suspendCancellableCoroutine { continuation ->
                        val thread = HandlerThread("HEONCallScreenshot").apply { start() }
                        try {
                            PixelCopy.request(
                                window,
                                result,
                                { value ->
                                    thread.quitSafely()
                                    if (continuation.isActive) continuation.resume(value)
                                },
                                Handler(thread.looper),
                            )
                        } catch (error: RuntimeException) {
                            thread.quitSafely()
                            if (continuation.isActive) continuation.resumeWithException(error)
                        }
                        continuation.invokeOnCancellation { thread.quitSafely() }
                    }
                }
            } else {
                // Before API 26 the decor is drawn in software, then TextureView frames are pasted
                // on top, and the status is treated as success.
                Canvas(result).also { canvas ->
                    decor.draw(canvas)
                    copyTextureViews(decor, canvas)
                }
                PixelCopy.SUCCESS
            }
            // A cancellation that arrived during the non-cancellable copy is raised here, after
            // the copy has finished.
            coroutineContext.ensureActive()
            if (status != PixelCopy.SUCCESS) throw IllegalStateException("Не удалось сделать снимок экрана")

            // Lives in the cache dir and is deleted in finally once the send or the gallery copy
            // has returned.
            val shot = File.createTempFile("HEON-", ".jpg", context.cacheDir)
            file = shot
            withContext(Dispatchers.IO) {
                FileOutputStream(shot).use { stream -> result.compress(Bitmap.CompressFormat.JPEG, 92, stream) }
            }
            // Last check before any visible side effect such as sending or inserting into
            // MediaStore.
            if (!vm.valid(room, account)) {
                throw IllegalStateException("Звонок или аккаунт уже изменился")
            }
            if (toChat) {
                // targetChat is non-null whenever toChat is true, because that branch either
                // returns a chat id or throws.
                vm.send(room, account, shot, checkNotNull(targetChat))
                Toast.makeText(context, "Снимок добавлен в отправку", Toast.LENGTH_SHORT).show()
            } else {
                val saved = withContext(Dispatchers.IO) {
                    val values = ContentValues().apply {
                        // The name comes from the current time in milliseconds, so repeated shots
                        // get distinct names.
                        put(MediaStore.Images.Media.DISPLAY_NAME, "HEON-${System.currentTimeMillis()}.jpg")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On API 29 and later the file goes under Pictures/HEON. It is marked
                            // pending until its bytes are written, so others do not see a partial
                            // file.
                            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/HEON")
                            put(MediaStore.Images.Media.IS_PENDING, 1)
                        }
                    }
                    val resolver = context.contentResolver
                    // A failed insert means nothing was created, so there is nothing to delete.
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: return@withContext false
                    // Any failure inside becomes false. Before API 29 a finished copy is success,
                    // and from API 29 the pending flag must also be cleared on at least one row.
                    val ok = runCatching {
                        val output = resolver.openOutputStream(uri) ?: return@runCatching false
                        output.use { stream -> shot.inputStream().use { input -> input.copyTo(stream) } }
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                            resolver.update(uri, ContentValues().apply {
                                put(MediaStore.Images.Media.IS_PENDING, 0)
                            }, null, null) > 0
                    }.getOrDefault(false)
                    // Removes the half-created gallery entry so no empty image remains.
                    if (!ok) resolver.delete(uri, null, null)
                    ok
                }
                if (!saved) throw IllegalStateException("Не удалось сохранить снимок в галерею")
                Toast.makeText(context, "Снимок сохранён в галерею", Toast.LENGTH_SHORT).show()
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation, including a dismissed picker, is not reported as an
            // error toast.
            throw error
        } catch (error: Exception) {
            // The messages of the IllegalStateExceptions thrown above are shown to the user
            // directly.
            Toast.makeText(context, error.message ?: "Не удалось сделать снимок", Toast.LENGTH_LONG).show()
        } finally {
            bitmap?.recycle()
            file?.delete()
            onDone()
        }
    }
}

/**
 * Walks the view tree depth-first and draws each visible TextureView's current frame at its window
 * position. Later views are painted over earlier ones. Hidden views and their subtrees are
 * skipped.
 */
private fun copyTextureViews(view: View, canvas: Canvas) {
    if (!view.isShown) return
    if (view is TextureView) {
        // getBitmap returns a new view-sized copy or null when no frame is available. The copy is
        // recycled after drawing.
        val bitmap = view.bitmap ?: return
        try {
            val location = IntArray(2)
            // Window coordinates match the canvas, which was drawn from the decor view at the
            // window's origin.
            view.getLocationInWindow(location)
            // save and restoreToCount keep this clip from limiting the drawing of later siblings.
            val save = canvas.save()
            try {
                canvas.clipRect(location[0], location[1], location[0] + view.width, location[1] + view.height)
                canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), null)
            } finally {
                canvas.restoreToCount(save)
            }
        } finally {
            bitmap.recycle()
        }
        // A TextureView has no children to descend into.
        return
    }
    if (view is ViewGroup) {
        repeat(view.childCount) { copyTextureViews(view.getChildAt(it), canvas) }
    }
}

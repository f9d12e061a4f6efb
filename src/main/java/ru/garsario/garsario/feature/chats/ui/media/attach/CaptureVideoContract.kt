/*
 * Launches the system video-capture activity to record into a caller-supplied Uri, with a length
 * limit in seconds. The activity result is turned into a CaptureResult.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

class CaptureVideoContract(private val limitSec: Int) :
    ActivityResultContract<Uri, CaptureResult>() {
    /**
     * The write grant lets the capturing app store the video at the input Uri, and the read grant
     * lets it access that Uri too.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
        Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, limitSec)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * Only RESULT_OK counts as success, so cancellation gives false. The Uri is null when no
     * intent is returned.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): CaptureResult =
        CaptureResult(resultCode == Activity.RESULT_OK, intent?.data)
}

/*
 * Answers the call engine's permission questions by checking current grants only, without ever
 * prompting. A voice call needs the microphone, and a video call also needs the camera. When a
 * permission is denied, openAppSettings sends the user to the system screen for this app.
 */
package ru.garsario.garsario.core.calls.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import ru.garsario.garsario.core.calls.engine.CallPermissionsGate
import ru.garsario.garsario.core.calls.engine.CameraAccess

/** Права на микрофон и камеру для звонка; запрос у пользователя делают экраны (CallsLogScreen). */
class CallPermissions @Inject constructor(@ApplicationContext private val context: Context) : CallPermissionsGate {
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * With video = false only RECORD_AUDIO is checked, because the || short-circuits.
     */
    override suspend fun ensure(video: Boolean): Boolean =
        granted(Manifest.permission.RECORD_AUDIO) && (!video || granted(Manifest.permission.CAMERA))

    override suspend fun ensureCamera(): CameraAccess =
        if (granted(Manifest.permission.CAMERA)) CameraAccess.Granted else CameraAccess.Denied

    override fun openAppSettings() {
        // FLAG_ACTIVITY_NEW_TASK is needed because an application context, not an activity, starts
        // this screen.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

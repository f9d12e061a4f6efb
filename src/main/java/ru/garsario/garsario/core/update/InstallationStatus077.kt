/*
 * Reads the current device and permission state and packs it into an InstallationSnapshot077. The
 * OS release and device model are kept only when they match the same patterns that body()
 * enforces; otherwise they become null, so unusual platform strings cannot make body() throw. The
 * id, sequence, version and channel come from the caller and are checked only later, when body()
 * runs.
 */
package ru.garsario.garsario.core.update

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.text.Regex

object InstallationStatus077 {
    /**
     * Returns "unsupported" when the device lacks the hardware feature, "authorized" when the
     * permission is granted, and "unknown" otherwise; it never returns "denied".
     */
    private fun capability(context: Context, permission: String, feature: String): String = if (!context.packageManager.hasSystemFeature(feature)) "unsupported" else if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) "authorized" else "unknown"
    fun snapshot(context: Context, id: String, sequence: Long, versionName: String?, versionCode: Int?, channel: String): InstallationSnapshot077 {
        // Notifications are reported only as "authorized" or "denied", based on whether
        // notifications are enabled for the app.
        val notifications = if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "authorized" else "denied"
        return InstallationSnapshot077(id, sequence, versionName, versionCode, channel, Build.VERSION.RELEASE.takeIf(Regex("[0-9A-Za-z._-]{1,32}")::matches), Build.MODEL.takeIf(Regex("[0-9A-Za-z,._-]{1,64}")::matches), notifications, capability(context, Manifest.permission.CAMERA, PackageManager.FEATURE_CAMERA_ANY), capability(context, Manifest.permission.RECORD_AUDIO, "android.hardware.microphone"))
    }
}

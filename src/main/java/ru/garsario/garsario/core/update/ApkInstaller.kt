package ru.garsario.garsario.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.net.OriginRouting133

@Singleton
class ApkInstaller @Inject constructor(@ApplicationContext private val context: Context) {

    /** Файл скачанного APK: во внешнем кэше, а если его нет — во внутреннем. */
    fun updateFile(): File = File(context.externalCacheDir ?: context.cacheDir, FILE_NAME)

    /** Разрешена ли приложению установка пакетов. */
    fun canInstall(): Boolean = try {
        // Before O there is no per-app permission to check. Any exception counts as not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.packageManager.canRequestPackageInstalls() else true
    } catch (_: Exception) { false }

    /** Открыть экран «Установка неизвестных приложений»: сначала для этого пакета, затем общий.
     *  false — ни один экран открыть не удалось. */
    fun openInstallSettings(): Boolean {
        // The unknown-sources screen exists only from O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val intents = listOf(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ),
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
        )
        // The package-specific screen is tried first and the general one is the fallback. The
        // first activity that starts wins.
        for (intent in intents) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Exception) {
                // экран недоступен — пробуем следующий
            }
        }
        return false
    }

    /** Проверить, что файл — читаемый APK этого же пакета, и вернуть его versionCode. */
    fun inspect(file: File): ApkCheck {
        // An empty file is rejected before parsing, the same as a missing one.
        if (!file.exists() || file.length() <= 0L) return ApkCheck.Broken
        val info = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(file.path, 0)
        } catch (_: Exception) {
            // Both a parse exception and a null result map to Broken.
            null
        } ?: return ApkCheck.Broken
        // Only an APK of this same package is accepted as an update.
        if (info.packageName != context.packageName) return ApkCheck.Broken
        // longVersionCode exists from P on. Older versions give only the int code.
        val vc =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        return ApkCheck.Ok(vc)
    }

    /** Открыть системный установщик на файле. null — успех, иначе текст ошибки. */
    fun install(file: File): String? {
        if (!file.exists() || file.length() <= 0L) return "Файл обновления не найден"
        return try {
            // The authority must match the FileProvider declared with the ".updates" suffix. A
            // file outside its paths throws, and the catch below reports it.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            null
        } catch (e: Exception) {
            // An exception with no message falls back to generic text.
            e.message ?: "Не удалось открыть установщик"
        }
    }

    /** Прямая ссылка в браузер — последняя надежда, если установщик недоступен. */
    fun openInBrowser(url: String) {
        // Failures are ignored, since there is nothing further to try.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(OriginRouting133.shared.currentUrl(url)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) { }
    }

    private companion object {
        const val FILE_NAME = "xion-update.apk"
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}

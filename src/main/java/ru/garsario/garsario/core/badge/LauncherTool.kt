/*
 * Reads package-manager data for badge handling: the app's launch component, the home-screen
 * packages, whether a content provider authority exists, and the broadcast receivers that match an
 * intent. homePackages lists every MAIN/HOME activity and resolves the user's default one. It
 * converts both to HomeActivity and passes them to orderDefaultFirst, which moves the default to
 * the front unless it is the settings fallback screen. The query and resolve calls branch on API
 * level, so callers pass plain Int flags on every version.
 */
package ru.garsario.garsario.core.badge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

/** Общие инструменты поиска (лаунчер, рабочие столы, приёмники) для работы со значками. */
object LauncherTool {

    /** Активити-запуска этого приложения. */
    fun launchComponent(context: Context): ComponentName? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.component

    /**
     * Пакеты рабочих столов (активити с MAIN и CATEGORY_HOME). Рабочий стол по
     * умолчанию пользователя ставится первым, если это не запасной экран настроек.
     */
    fun homePackages(context: Context): List<String> {
        val pm = context.packageManager
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // MATCH_ALL asks the package manager not to filter the candidates, and mapNotNull drops
        // any entry whose activityInfo is missing.
        val allHomes = queryActivities(
            pm = pm,
            intent = home,
            flags = PackageManager.MATCH_ALL,
        )
            .mapNotNull { it.toHome() }
        // Рабочий стол по умолчанию пользователя.
        val defaultHome = resolveActivity(
            pm = pm,
            intent = home,
            flags = PackageManager.MATCH_DEFAULT_ONLY,
        )?.toHome()

        // Example: homes A, B, C with default B give B, A, C, because orderDefaultFirst swaps the
        // default with the first entry rather than shifting the rest; package names are not
        // deduplicated.
        return orderDefaultFirst(allHomes, defaultHome).map { it.packageName }
    }

    /** Есть ли на устройстве провайдер с [authority]. */
    fun providerExists(context: Context, authority: String): Boolean =
        context.packageManager.resolveContentProvider(authority, 0) != null

    /** Приёмники широковещания, подходящие под [intent]. */
    fun queryReceivers(context: Context, intent: Intent): List<ResolveInfo> {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryBroadcastReceivers(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryBroadcastReceivers(intent, 0)
        }
    }

    /**
     * On API 33 and later the ResolveInfoFlags overload is used, with the Int flags widened to
     * Long; older versions take the deprecated Int overload.
     */
    @Suppress("Deprecation")
    private fun queryActivities(pm: PackageManager, intent: Intent, flags: Int): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            pm.queryIntentActivities(intent, flags)
        }

    @Suppress("Deprecation")
    private fun resolveActivity(pm: PackageManager, intent: Intent, flags: Int): ResolveInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
        } else {
            pm.resolveActivity(intent, flags)
        }

    private fun ResolveInfo.toHome(): HomeActivity? =
        activityInfo?.let { activityInfo -> HomeActivity(activityInfo.packageName, activityInfo.name) }
}

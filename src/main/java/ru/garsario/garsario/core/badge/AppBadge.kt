package ru.garsario.garsario.core.badge

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Счётчик на значке приложения: широковещательный интент счётчика лаунчерам, которые его
 * принимают ([BroadcastTool]). Одно и то же число подряд повторно не шлётся.
 */
@Singleton
class AppBadge @Inject constructor(@ApplicationContext private val context: Context) {
    @Volatile private var shown: Int? = null

    /** `badge` из пуша: неотрицательное число ставит счётчик, иное значение его не трогает. */
    fun updateFromPush(raw: String?) {
        raw?.trim()?.toIntOrNull()?.takeIf { it >= 0 }?.let(::set)
    }

    fun set(count: Int) {
        val value = count.coerceAtLeast(0)
        if (shown == value) return
        val launcher = LauncherTool.launchComponent(context) ?: return
        shown = value
        BroadcastTool.sendDefault(
            context,
            Intent(ACTION_BADGE_COUNT_UPDATE)
                .putExtra("badge_count", value)
                .putExtra("badge_count_package_name", launcher.packageName)
                .putExtra("badge_count_class_name", launcher.className),
        )
    }

    private companion object {
        const val ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE"
    }
}

package ru.garsario.garsario.core.badge

import android.content.Context
import android.content.Intent
import android.os.Build

/** Рассылка широковещательных интентов (счётчика значков) конкретным приёмникам. */
object BroadcastTool {

    /**
     * Шлёт копию [intent] каждому найденному приёмнику явно, закрепив за ней его пакет.
     * Возвращает, был ли найден хоть один приёмник.
     */
    fun sendExplicitly(context: Context, intent: Intent): Boolean {
        val receivers = LauncherTool.queryReceivers(context, intent)
        if (receivers.isEmpty()) return false
        for (receiver in receivers) {
            // Each receiver gets its own copy, so the caller's intent is never given a package and
            // one receiver's package never carries over to the next.
            val explicit = Intent(intent)
            val componentName = receiver.activityInfo
            // When activityInfo is null, resolvePackageName is used instead.
            explicit.setPackage(componentName?.packageName ?: receiver.resolvePackageName)
            context.sendBroadcast(explicit)
        }
        return true
    }

    /**
     * Шлёт интент счётчика лаунчерам: на 26+ сперва — копию с действием
     * `me.hacket.launcherbadge.BADGE_COUNT_UPDATE`, а если приёмников нет — с
     * исходным действием как запасной вариант.
     */
    fun sendDefault(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notify = Intent(intent).apply {
                action = "me.hacket.launcherbadge.BADGE_COUNT_UPDATE"
            }
            // Returns only if the new action matched at least one receiver; otherwise the original
            // action is tried below.
            if (sendExplicitly(context, notify)) return
        }
        // Below API 26 this is the only send, with the original action.
        sendExplicitly(context, intent)
    }
}

/*
 * Turns one session JSON object into a two-line row. The title is the device name, then the user
 * agent, then a fixed placeholder. The subtitle is the IP and the formatted creation date, joined
 * by a dot.
 */
package ru.garsario.garsario.feature.profile.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.core.util.RuFormats

data class SessionRow(val title: String, val subtitle: String) {
    companion object {
        fun fromJson(j: JsonObject): SessionRow {
            // Blank values count as absent, so an empty deviceName still falls through to
            // userAgent.
            val device = (j["deviceName"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: (j["userAgent"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            val ip = (j["ip"] as? JsonPrimitive)?.contentOrNull
            val created = HumanDate.parseServerDate(j["createdAt"])
                ?.let { RuFormats.sessionCreated(it) }
            return SessionRow(
                title = device ?: "Устройство",
                subtitle = listOfNotNull(ip, created).joinToString(" · "),
            )
        }
    }
}

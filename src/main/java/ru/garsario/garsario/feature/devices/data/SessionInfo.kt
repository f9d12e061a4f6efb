package ru.garsario.garsario.feature.devices.data

import java.time.Instant

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.util.HumanDate

/**
 * Сессия с сервера. Обязателен только id, остальные поля могут
 * отсутствовать в ответе и тогда равны null.
 *
 * deviceKind может быть null — UI трактует null как «не десктоп».
 */
data class SessionInfo(
    val id: String,
    val userAgent: String?,
    val ip: String?,
    val createdAt: Instant?,
    val deviceKind: String?,
    val deviceName: String?,
) {
    val isDesktop: Boolean get() = deviceKind == KIND_DESKTOP
    /**
     * Only fromJson lowercases deviceKind, so these lowercase checks miss mixed-case values passed
     * straight to the constructor. A null kind is neither mobile nor desktop.
     */
    val isMobile: Boolean get() = deviceKind in setOf("android", "ios", "phone")

    /**
     * Единое название устройства в списке сессий. Приоритет:
     * 1) deviceName, если не пустое — показываем его как есть;
     * 2) deviceKind — короткая метка по типу для Android/iOS/телефона/
     *    десктопа;
     * 3) userAgent, если не пустой;
     * 4) иначе обобщённое 'Устройство'.
     */
    val displayName: String
        get() = deviceName?.takeIf { it.isNotBlank() }
            ?: when (deviceKind) {
                "android" -> "Телефон Android"
                "ios" -> "iPhone"
                "phone" -> "Телефон"
                "desktop" -> "Компьютер"
                else -> null
            }
            ?: userAgent?.takeIf { it.isNotBlank() }
            ?: "Устройство"

    companion object {
        const val KIND_DESKTOP = "desktop"

        fun fromJson(j: JsonObject): SessionInfo? {
            // A session without an id cannot be identified, so null is returned and the entry is
            // meant to be skipped rather than shown.
            val id = j.str("id") ?: return null
            return SessionInfo(
                id = id,
                userAgent = j.str("userAgent"),
                ip = j.str("ip"),
                createdAt = HumanDate.parseServerDate(j["createdAt"]),
                deviceKind = j.str("deviceKind")?.lowercase(),
                deviceName = j.str("deviceName"),
            )
        }
    }
}

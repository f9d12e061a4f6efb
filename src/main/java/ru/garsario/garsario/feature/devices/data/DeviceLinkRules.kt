package ru.garsario.garsario.feature.devices.data

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pure rules of the desktop QR handoff: recognising a HEON pairing code, splitting the linked
 * devices into desktops vs phones, and turning the server's reply into a user message. All
 * network-free.
 */
object DeviceLinkRules {

    /** Generic copy shown to the user. */
    const val FOREIGN = "Это не код HEON"
    /**
     * Fallback for a 404 that carries no non-blank server message.
     */
    const val EXPIRED = "Код устарел — обновите его на компьютере"

    /** The prefix every genuine HEON pairing code carries. */
    const val PREFIX = "xion-link:"

    /**
     * Decode a raw scanned string into a [ScannedCode]. Trims surrounding whitespace and validates
     * the `xion-link:` prefix, rejecting empty and malformed codes as [ScannedCode.Foreign].
     */
    fun parse(raw: String?): ScannedCode {
        // Null becomes empty, so null and whitespace-only input fail the prefix check and read as
        // Foreign.
        val code = raw?.trim().orEmpty()
        // The length check rejects a bare prefix: "xion-link:" alone is 10 characters with nothing
        // after it.
        if (!code.startsWith(PREFIX) || code.length == PREFIX.length) return ScannedCode.Foreign
        // A pairing code never contains interior whitespace; anything else means a garbled scan.
        if (code.substring(PREFIX.length).any { it.isWhitespace() }) return ScannedCode.Foreign
        // The full trimmed code is kept, prefix included.
        return ScannedCode.Link(code)
    }

    /** Desktop ("computer") sessions only, newest-created first. */
    fun desktops(all: List<SessionInfo>): List<SessionInfo> =
        all.filter { it.isDesktop }
            .sortedByDescending { it.createdAt ?: Instant.EPOCH }

    /** Linked sessions (desktops + phones), newest-created first, id tie-break. */
    fun linked(all: List<SessionInfo>): List<SessionInfo> =
        all.filter { it.isDesktop || it.isMobile }
            .sortedWith(
                compareByDescending<SessionInfo> { it.createdAt ?: Instant.EPOCH }
                    .thenByDescending { it.id },
            )

    /** The first linked mobile (phone) session in the list. */
    fun firstMobile(all: List<SessionInfo>): SessionInfo? =
        linked(all).firstOrNull { it.isMobile }

    /**
     * The computer name the CONFIRM response reports (`device.name`), or null when absent or blank.
     */
    fun confirmedName(resp: JsonObject): String? {
        // A device value that is not an object (string, array, null) counts as absent.
        val dev = resp["device"] as? JsonObject ?: return null
        return dev.str("name")?.takeIf { it.isNotBlank() }
    }

    /** Whether the CONFIRM response reports success (`ok: true`, or a `device` object present). */
    fun confirmOk(resp: JsonObject): Boolean {
        // Content is compared as text, so both true and "true" pass; JSON null reads as missing.
        val ok = (resp["ok"] as? JsonPrimitive)?.contentOrNull
        // An explicit ok other than true fails even when a device object is present.
        return ok == "true" || (ok == null && resp["device"] is JsonObject)
    }

    /**
     * Turn a failed confirmation into a user-facing message. A non-blank server message is used for
     * 404, 403 and other statuses below 500; otherwise a fixed text covers expired codes, auth,
     * server failure and network failure.
     */
    fun confirmErrorText(status: Int?, serverMessage: String?): String = when {
        // A null status is read as no connection. In the final branch only statuses below 500 may
        // show the server's message: 409 shows it, 502 gets the generic text.
        status == null -> "Нет связи с интернетом. Проверьте подключение и попробуйте снова."
        status == 404 -> serverMessage?.takeIf { it.isNotBlank() } ?: EXPIRED
        status == 401 -> "Вход на этом телефоне истёк. Войдите заново и повторите."
        status == 403 -> serverMessage?.takeIf { it.isNotBlank() } ?: "Сервер не разрешил привязку."
        else -> serverMessage?.takeIf { it.isNotBlank() && status < 500 }
            ?: "Не получилось привязать компьютер. Попробуйте ещё раз."
    }
}

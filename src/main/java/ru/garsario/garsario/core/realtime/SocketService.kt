package ru.garsario.garsario.core.realtime

import org.json.JSONObject

/**
 * Null when the payload is not a JSONObject or "room" is missing or blank, because optString
 * yields "".
 */
fun bufferedCallRoom(payload: Any?): String? =
    (payload as? JSONObject)
        ?.optString("room")
        ?.takeIf { room -> room.isNotBlank() }

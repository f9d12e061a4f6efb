package ru.garsario.garsario.core.realtime

import kotlinx.serialization.json.JsonElement

/** Событие сокета: имя и JSON-payload (или null, если событие без тела). */
data class SocketEvent(val name: String, val data: JsonElement?, val originEpoch084: Long? = null)

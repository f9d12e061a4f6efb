/*
 * Converts between org.json values and kotlinx JsonElement trees, recursing into objects and
 * arrays. SocketService uses it to turn io.socket payloads into SocketEvent data and to turn
 * outgoing JsonElement payloads back into values the client can send.
 */
package ru.garsario.garsario.core.realtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.json.JSONArray
import org.json.JSONObject

// Мост org.json → kotlinx JsonElement и обратно.
internal object OrgJson {
    /**
     * Both null and JSONObject.NULL become JsonNull. Any value of an unknown type falls back to
     * its toString() and becomes a JSON string.
     */
    fun toElement(value: Any?): JsonElement = when (value) {
        null, JSONObject.NULL -> JsonNull
        is JSONObject -> JsonObject(
            value.keys().asSequence().associateWith { key -> toElement(value.opt(key)) },
        )
        is JSONArray -> JsonArray((0 until value.length()).map { index -> toElement(value.opt(index)) })
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * JsonNull maps to JSONObject.NULL rather than null, so the result is never null and
     * JSONObject.put keeps the key instead of removing it.
     */
    fun fromElement(element: JsonElement): Any = when (element) {
        JsonNull -> JSONObject.NULL
        is JsonObject -> JSONObject().also { target ->
            element.forEach { (key, value) -> target.put(key, fromElement(value)) }
        }
        is JsonArray -> JSONArray().also { target ->
            element.forEach { target.put(fromElement(it)) }
        }
        is JsonPrimitive -> when {
            // Quoted strings stay strings even when they look numeric. Unquoted literals are tried
            // as boolean, then Long, then Double: for example, 3 becomes Long 3 and 3.5 becomes
            // Double 3.5.
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull as Boolean
            element.longOrNull != null -> element.longOrNull as Long
            element.doubleOrNull != null -> element.doubleOrNull as Double
            else -> element.content
        }
    }
}

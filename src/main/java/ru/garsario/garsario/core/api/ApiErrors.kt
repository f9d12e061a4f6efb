package ru.garsario.garsario.core.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

object ApiErrors {
    const val NETWORK = "Ошибка сети. Проверьте подключение."

    /** Friendly message: server `message` if present, else [fallback] (the network line by default). */
    fun message(t: Throwable, fallback: String = NETWORK): String {
        if (t is HttpException) {
            val raw = try {
                // Reading the body consumes it; a read failure falls through to the fallback.
                t.response()?.errorBody()?.string()
            } catch (_: Exception) {
                null
            }
            if (raw != null) {
                return serverMessage(raw) ?: fallback
            }
        }
        return fallback
    }

    /** Parse `message` from an error body that may be a string OR an array of strings. */
    fun serverMessage(body: String): String? {
        val obj = try {
            xionJson.parseToJsonElement(body) as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return null
        // An array joins its string items with newlines; an empty result, an empty string or a
        // JSON null (content "null") gives null.
        return when (val m = obj["message"]) {
            is JsonArray -> m.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString("\n").ifEmpty { null }
            is JsonPrimitive -> m.content.takeIf { it.isNotEmpty() && it != "null" }
            else -> null
        }
    }

    fun status(t: Throwable): Int? = (t as? HttpException)?.code()
}

/*
 * Allows account deletion only after the confirmation word is typed, and builds a request body
 * that echoes that word.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DeleteAccountRules {
    const val CONFIRM_WORD = "УДАЛИТЬ"

    /**
     * Case and surrounding spaces are ignored, so " удалить " passes.
     */
    fun canSubmit(input: String): Boolean =
        input.trim().uppercase() == CONFIRM_WORD

    fun body(): JsonObject = buildJsonObject {
        put("confirm", CONFIRM_WORD)
    }
}

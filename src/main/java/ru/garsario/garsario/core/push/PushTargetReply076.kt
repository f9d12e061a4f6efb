/*
 * Carries a transport reply, its HTTP-style status code and an optional JSON body.
 */
package ru.garsario.garsario.core.push

import kotlinx.serialization.json.JsonObject

data class PushTargetReply076(
    val code: Int,
    val body: JsonObject?,
) {
    /**
     * Leaves out the body, so logging a reply shows only its code.
     */
    override fun toString(): String = "PushTargetReply076(code=$code)"
}

/*
 * Bounds a list of raw phone strings, builds a versioned JSON request body, and checks the
 * server's JSON receipt, turning it into a sorted list of user ids. prepare checks the raw limits,
 * hands normalization to ContactPhones.prepare, and rechecks the output. body and fencedReceipt
 * revalidate their input, so unprepared lists are rejected there too. fencedReceipt wraps a
 * caller-supplied request with cancellation and owner checks on both sides, then passes the
 * response and the submitted count to receipt. Any mismatch throws IllegalArgumentException or
 * IllegalStateException.
 */
package ru.garsario.garsario.feature.contacts.data

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Versioned raw-contact match: bounded request body and strict receipt validation. */
internal object StoryContactMatch114 {
    /**
     * MAX_INPUT caps raw rows, prepared phones and every count in the receipt.
     */
    const val MAX_INPUT = 2_000
    const val MAX_RAW_CHARS = 256
    const val MAX_PHONE_CHARS = 32
    const val MAX_IDS = 500

    fun prepare(raw: List<String>): List<String> {
        if (raw.size > MAX_INPUT || raw.any { it.length > MAX_RAW_CHARS }) {
            throw IOException("story_contacts_raw_bounds")
        }
        return ContactPhones.prepare(raw).also(::validateInput)
    }

    fun validateInput(phones: List<String>) {
        // Every prepared phone must be 1 to 32 characters long, so an empty string fails.
        require(phones.size <= MAX_INPUT && phones.all { it.length in 1..MAX_PHONE_CHARS }) {
            "story_contacts_input_bounds"
        }
    }

    fun body(phones: List<String>): JsonObject {
        validateInput(phones)
        return buildJsonObject {
            put("schemaVersion", 1)
            put("phones", JsonArray(phones.map { JsonPrimitive(it) }))
        }
    }

    fun receipt(json: JsonObject, submitted: Int): List<String> {
        require(submitted in 0..MAX_INPUT) { "story_contacts_input_bounds" }
        // The key set must match exactly, so any extra or missing key fails.
        require(json.keys == setOf(
            "schemaVersion", "complete", "inputCount", "normalizedCount", "invalidCount", "userIds",
        )) { "story_contacts_receipt_shape" }
        // schemaVersion is read through count, so it must be the unquoted number 1.
        require(json.count("schemaVersion") == 1 && json["complete"] == JsonPrimitive(true)) {
            "story_contacts_receipt_incomplete"
        }
        require(json.count("inputCount") == submitted) { "story_contacts_receipt_input_count" }
        val normalized = json.count("normalizedCount")
        // For example, submitted 10 with normalized 7 and invalid 3 passes, while 7 plus 2 fails.
        require(normalized + json.count("invalidCount") == submitted) {
            "story_contacts_receipt_counts"
        }
        val ids = json["userIds"] as? JsonArray
            ?: error("story_contacts_receipt_ids")
        // There can be no more ids than normalized phones, and at most 500.
        require(ids.size <= MAX_IDS && ids.size <= normalized) { "story_contacts_receipt_ids" }
        val parsed = ids.map { item ->
            val primitive = item as? JsonPrimitive ?: error("story_contacts_receipt_ids")
            require(primitive.isString && Regex("^[A-Za-z0-9_-]{1,191}$").matches(primitive.content)) {
                "story_contacts_receipt_ids"
            }
            primitive.content
        }
        // The ids must already be strictly ascending in string order: ["a","b"] passes, while
        // ["b","a"] or ["a","a"] fail.
        require(parsed == parsed.distinct().sorted()) { "story_contacts_receipt_ids_order" }
        return parsed
    }

    /**
     * Accepts only an unquoted decimal from 0 to 9999 with no leading zeros, then caps it at 2000.
     * Values such as "12", 012, -1 and 1.0 all fail.
     */
    private fun JsonObject.count(name: String): Int {
        val value = this[name] as? JsonPrimitive ?: error("story_contacts_receipt_count")
        require(
            !value.isString &&
                Regex("^(0|[1-9][0-9]{0,3})$").matches(value.content),
        ) { "story_contacts_receipt_count" }
        return value.content.toInt().also {
            require(it <= MAX_INPUT) { "story_contacts_receipt_count" }
        }
    }

    /** Checks cancellation and ownership both before and after the request. */
    suspend fun fencedReceipt(
        phones: List<String>,
        checkOwner: () -> Unit,
        request: suspend () -> JsonObject,
    ): List<String> {
        validateInput(phones)
        currentCoroutineContext().ensureActive()
        // An exception from checkOwner aborts the call before the request is sent, and again
        // before the receipt is parsed.
        checkOwner()
        val response = request()
        currentCoroutineContext().ensureActive()
        checkOwner()
        // The receipt counts are checked against the number of phones actually sent.
        return receipt(response, phones.size)
    }
}

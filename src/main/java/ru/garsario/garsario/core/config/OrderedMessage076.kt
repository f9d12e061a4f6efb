/*
 * Checks one serialized chat message given as raw bytes and returns it as a canonical JsonObject,
 * or throws IllegalArgumentException with a single fixed message. decode runs fixed stages in
 * order: a size limit, strict UTF-8 decoding, the Syntax scan of the raw text, kotlinx parsing,
 * the schema checks in validate and its field helpers, and finally normalize. The helpers hold no
 * mutable state of their own. Syntax keeps a cursor and a value budget per instance, so each call
 * builds a fresh one. Any Exception raised along the way is replaced in decode's catch by the same
 * bad() error.
 */
package ru.garsario.garsario.core.config

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

object OrderedMessage076 {
    /**
     * Byte cap applied twice: to the input and to the re-serialized result.
     */
    private const val MAX_BYTES = 1_048_576
    /**
     * 2^53 - 1, the largest integer a double holds exactly; larger whole numbers are rejected, so
     * the toLong step in normalize stays exact.
     */
    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991.0
    private val fields = "id chatId senderId sender type text clientId createdAt editedAt attachments reactions forwardedFrom replyTo pinnedAt pinnedById pinnedUntil".split(*charArrayOf())
    private val utc = Regex("")
    private val dateFormat = DateTimeFormatter.ofPattern("", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT)
    private val numberGrammar = Regex("")

    /**
     * Every rejection uses this one message, so callers cannot tell which rule failed.
     */
    private fun bad(): Nothing = throw IllegalArgumentException("ordered_item_unsupported")

    /**
     * The catch also catches bad()'s own exception and rethrows the same message, so parse errors,
     * CharacterCodingException and DateTimeParseException all look alike to callers.
     */
    fun decode(raw: ByteArray): JsonObject = try {
        // An empty array or one over 1 MiB is refused before any decoding work is done.
        require(raw.isNotEmpty() && raw.size <= MAX_BYTES) { bad() }
        val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        // With REPORT on both actions, malformed UTF-8 throws instead of being replaced with
        // U+FFFD.
        val source = decoder.decode(ByteBuffer.wrap(raw.copyOf())).toString()
        // The Syntax scan runs on the text before Json.parseToJsonElement sees it, so duplicate
        // keys and excess nesting are refused before any tree is built.
        Syntax(source).validate()
        // normalize can change the length of the output: for example, a literal 1e2 is written
        // back as 100.
        validate(Json.parseToJsonElement(source)).let { normalize(it) as JsonObject }.also {
            // The size is checked again on the normalized text, because the result must also fit
            // the cap.
            require(it.toString().toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { bad() }
        }
    } catch (error: Exception) { bad() }

    /**
     * The key set must match exactly, with nothing missing and nothing extra; the size comparison
     * also catches a key list that repeats a name, which toSet would collapse.
     */
    private fun obj(value: JsonElement, keys: List<String>): JsonObject = {
        val item = value as? JsonObject ?: bad(); require(item.size == keys.size && item.keys == keys.toSet()) { bad() }; item
    }()
    /**
     * JsonNull is itself a JsonPrimitive, so it is excluded explicitly; isString rejects numbers
     * and booleans even though content would stringify them.
     */
    private fun string(value: JsonElement): String = {
        val item = value as? JsonPrimitive ?: bad(); require(item != JsonNull && item.isString) { bad() }; item.content
    }()
    /**
     * length is checked first because each UTF-16 unit encodes to at least one UTF-8 byte, so a
     * string that is too long fails without being encoded. For example, "é" is 1 unit, 2 bytes and
     * 1 scalar; "😀" is 2 units, 4 bytes and 1 scalar.
     */
    private fun text(value: JsonElement, bytes: Int, scalars: Int? = null): String = {
        val item = string(value); require(item.length <= bytes && item.toByteArray(Charsets.UTF_8).size <= bytes) { bad() }
        // Counts Unicode scalars and rejects unpaired surrogates.
        var index = 0; var count = 0
        while (index < item.length) {
            val char = item[index]
            if (char.isHighSurrogate()) { require(index + 1 < item.length && item[index + 1].isLowSurrogate()) { bad() }; index += 2 } else { require(!char.isLowSurrogate()) { bad() }; index++ }
            count++
        }
        if (scalars != null) require(count <= scalars) { bad() }
        item
    }()
    /**
     * 764 is 4 × 191, so any 191 scalars fit the byte cap; NUL is refused on top of the shared
     * text rules.
     */
    fun id(value: JsonElement) {
        val item = text(value, 764, 191); require(item.isNotEmpty() && '\u0000' !in item) { bad() }
    }
    /**
     * The text must match the utc pattern and must not start with year 0000.
     */
    fun date(value: JsonElement) {
        val item = string(value); require(utc.matches(item) && !item.startsWith("0000-")) { bad() }
        // The STRICT resolver throws on impossible calendar values, and decode's catch turns that
        // into bad().
        LocalDateTime.parse(item, dateFormat)
    }
    /**
     * Only a bare true or false passes; the string "true" is refused.
     */
    private fun bool(value: JsonElement) {
        val item = value as? JsonPrimitive ?: bad(); require(!item.isString && item.booleanOrNull != null) { bad() }
    }
    private fun number(value: JsonElement): Double {
        // Strings such as "5" are refused, overflow to Infinity fails isFinite, and any negative
        // nonzero literal is refused. -0 still passes because its digits are empty.
        val item = value as? JsonPrimitive ?: bad(); require(!item.isString) { bad() }; val result = item.doubleOrNull ?: bad(); require(result.isFinite() && !lexeme(item).negativeNonzero) { bad() }; return result
    }
    // Splits a JSON number literal into significant digits and a decimal scale.
    private fun lexeme(value: JsonPrimitive): NumberLexeme {
        // Group 1 is compared with a minus sign, groups 2 and 3 are joined as the digits, and
        // group 4 is read as the exponent.
        val match = numberGrammar.matchEntire(value.content) ?: bad()
        val fraction = match.groupValues[3]
        // For example, groups "0" and "050" give "0050", which trims to "50"; with no exponent the
        // scale is -3, so the value is 50 × 10^-3.
        val digits = (match.groupValues[2] + fraction).trimStart('0')
        // An exponent too big for Long becomes ±2,097,152 by its sign, and every exponent is
        // clamped to that range, so the scale arithmetic below cannot overflow.
        val exponent = match.groupValues[4].let { if (it.isEmpty()) 0L else it.toLongOrNull() ?: if (it.startsWith('-')) -2_097_152L else 2_097_152L }.coerceIn(-2_097_152L, 2_097_152L)
        return NumberLexeme(digits, exponent - fraction.length, match.groupValues[1] == "-" && digits.isNotEmpty())
    }
    /**
     * The value is digits × 10^scale; empty digits mean zero.
     */
    private data class NumberLexeme(val digits: String, val scale: Long, val negativeNonzero: Boolean) {
        /**
         * The literal is integral when its fractional positions are all trailing zeros. For
         * example, digits "1250" with scale -1 is 125.0 and passes; with scale -2 it is 12.50 and
         * fails, because only one trailing zero exists.
         */
        fun integral() = scale >= 0 || digits.isEmpty() || -scale <= digits.length - digits.trimEnd('0').length
        fun aboveOne(): Boolean {
            if (digits.isEmpty()) return false
            // magnitudeScale is the count of digits before the decimal point; a count above 1
            // means 10 or more, and a count below 1 means under 1.
            val magnitudeScale = digits.length + scale
            if (magnitudeScale > 1) return true
            if (magnitudeScale < 1) return false
            // With exactly one integer digit, the value exceeds 1 unless it is 1 followed only by
            // zeros. "1000" at scale -3 is 1.000 and does not count as above one, while "15" at
            // scale -1 is 1.5 and does.
            if (digits[0] != '1') return true
            return digits.drop(1).any { it != '0' }
        }
    }
    private fun integer(value: JsonElement, max: Double = MAX_SAFE_INTEGER) {
        // The double test alone would accept 1.0000000000000001, which rounds to 1.0; the lexeme
        // check rejects it from the literal's own digits.
        val item = number(value); require(item >= 0.0 && item <= max && item % 1.0 == 0.0 && lexeme(value as JsonPrimitive).integral()) { bad() }
    }
    /**
     * Any exception from OrderedMediaUri076.validate reaches decode's catch.
     */
    fun uri(value: JsonElement) { OrderedMediaUri076.validate(string(value)) }
    /**
     * obj still requires the key to be present; a null value only skips the value check.
     */
    private fun optional(value: JsonElement, validate: (JsonElement) -> Unit) { if (value != JsonNull) validate(value) }
    private fun array(value: JsonElement, limit: Int): JsonArray = {
        val item = value as? JsonArray ?: bad(); require(item.size <= limit) { bad() }; item
    }()
    /**
     * Strict ascending order by UTF-8 bytes also forbids duplicates: ["a","b"] passes, while
     * ["b","a"] and ["a","a"] fail.
     */
    private fun ids(value: JsonElement) { var previous: String? = null; array(value, 10_000).forEach { id(it); val current = string(it); val last = previous; require(last == null || last.compareBinary(current) < 0) { bad() }; previous = current } }
    /**
     * The mask with 255 compares bytes as unsigned, so é's lead byte 0xC3 sorts after every ASCII
     * byte; when one string is a prefix of the other, the shorter sorts first.
     */
    private fun String.compareBinary(other: String): Int { val left = toByteArray(Charsets.UTF_8); val right = other.toByteArray(Charsets.UTF_8); val common = minOf(left.size, right.size); for (index in 0 until common) { val delta = (left[index].toInt() and 255) - (right[index].toInt() and 255); if (delta != 0) return delta }; return left.size.compareTo(right.size) }
    fun arrayIndex(key: String): Long? {
        // Accepts only canonical decimal index strings: "007" and "" are refused.
        if (key.isEmpty() || key.length > 10 || key.any { it !in '0'..'9' } || key.length > 1 && key[0] == '0') return null
        // The ceiling is 2^32 - 2, so "4294967294" is an index and "4294967295" is an ordinary
        // name.
        return key.toLong().takeIf { it <= 4_294_967_294L }
    }
    // JavaScript property order: array indices ascending first, then the other keys in insertion order.
    private fun jsKeys(value: JsonObject): List<String> = value.keys.partition { arrayIndex(it) != null }.let { (indexes, names) -> indexes.sortedBy { arrayIndex(it)!! } + names }
    /**
     * Rebuilds the tree with keys in jsKeys order; for example, keys b, 2, a, 10 become 2, 10, b,
     * a.
     */
    private fun normalize(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(jsKeys(value).associateWith { normalize(value[it]!!) })
        is JsonArray -> JsonArray(value.map { normalize(it) })
        is JsonPrimitive -> if (value == JsonNull || value.isString || value.booleanOrNull != null) value else number(value).let { result ->
            if (result % 1.0 == 0.0) { require(result >= 0.0 && result <= MAX_SAFE_INTEGER) { bad() }; JsonPrimitive(result.toLong()) } else JsonPrimitive(result)
        }
    }
    private fun attachment(value: JsonElement) {
        // Every listed key must be present, with null allowed only where optional is used below.
        val item = obj(value, "kind url name size mime durationMs waveform listenedBy width height thumbUrl".split(*charArrayOf()))
        require(string(item.getValue("kind")) in setOf("image", "video", "audio", "file")) { bad() }
        uri(item.getValue("url")); optional(item.getValue("thumbUrl"), ::uri)
        optional(item.getValue("name")) { text(it, 1024, 255) }
        optional(item.getValue("mime")) { text(it, 255, 255) }
        optional(item.getValue("size")) { integer(it) }
        optional(item.getValue("durationMs")) { integer(it) }
        ids(item.getValue("listenedBy"))
        // integer already caps width and height at 20,000; the extra nonzero test makes the valid
        // range 1 to 20,000.
        listOf("width", "height").forEach { key -> optional(item.getValue(key)) { integer(it, 20_000.0); require(number(it) != 0.0) { bad() } } }
        // The lexeme check catches samples such as 1.0000000000000000001, which parse to exactly
        // 1.0 as a double.
        optional(item.getValue("waveform")) { array(it, 1_024).forEach { sample -> require(number(sample) in 0.0..1.0 && !lexeme(sample as JsonPrimitive).aboveOne()) { bad() } } }
    }
    private fun validate(value: JsonElement): JsonObject {
        val root = obj(value, fields)
        id(root.getValue("")); id(root.getValue("chatId")); id(root.getValue("senderId")); date(root.getValue("createdAt"))
        optional(root.getValue("editedAt"), ::date); optional(root.getValue("text")) { text(it, 65535) }; optional(root.getValue("clientId")) { text(it, 256, 64) }; optional(root.getValue("forwardedFrom")) { text(it, 480, 120) }
        // The sender's id must be the same JSON value as the root's senderId.
        val sender = obj(root.getValue("sender"), "id firstName lastName avatarUrl isAdmin".split(*charArrayOf())); id(sender.getValue("")); require(sender.getValue("") == root.getValue("senderId")) { bad() }; bool(sender.getValue("isAdmin")); text(sender.getValue("firstName"), 320, 80); optional(sender.getValue("lastName")) { text(it, 320, 80) }; optional(sender.getValue("avatarUrl"), ::uri)
        val type = string(root.getValue("type")); require(type in setOf("text", "media", "system", "call")) { bad() }
        // A call message carries an object holding only "call" instead of an attachments array;
        // other types allow up to 100 attachments.
        if (type == "call") { val calls = obj(root.getValue("attachments"), listOf("call")); val call = obj(calls.getValue("call"), listOf("status", "durationSec", "video")); require(string(call.getValue("status")) in setOf("answered", "missed")) { bad() }; integer(call.getValue("durationSec")); bool(call.getValue("video")) } else array(root.getValue("attachments"), 100).forEach(::attachment)
        val reactions = root.getValue("reactions") as? JsonObject ?: bad(); require(reactions.size <= 100) { bad() }
        var previous: String? = null
        // Keys are walked in JavaScript order and must still ascend by bytes, so keys "9" and "10"
        // fail: "9" comes first, but its byte sorts after "1".
        jsKeys(reactions).forEach { raw ->
            text(JsonPrimitive(raw), 256)
            // Empty keys, the listed reserved names and control characters including DEL are
            // refused.
            require(raw.isNotEmpty() && raw !in setOf("__proto__", "prototype", "constructor", "toJSON") && raw.none { it.code < 32 || it.code == 127 }) { bad() }
            val last = previous
            require(last == null || last.compareBinary(raw) < 0) { bad() }; ids(reactions.getValue(raw)); previous = raw
        }
        optional(root.getValue("replyTo")) { reply ->
            val item = obj(reply, "id text senderId deletedAt sender".split(*charArrayOf()))
            // The nested sender object may carry only firstName.
            id(item.getValue("")); id(item.getValue("senderId")); optional(item.getValue("text")) { text(it, 65535) }; optional(item.getValue("deletedAt"), ::date); text(obj(item.getValue("sender"), listOf("firstName")).getValue("firstName"), 320, 80)
            // A deleted reply carries no text.
            require(item.getValue("deletedAt") == JsonNull || item.getValue("text") == JsonNull) { bad() }
        }
        // Each pin field is checked on its own; none requires the others.
        optional(root.getValue("pinnedAt"), ::date); optional(root.getValue("pinnedUntil"), ::date); optional(root.getValue("pinnedById"), ::id)
        return root
    }

    // Strict pre-parse of the raw text: rejects duplicate keys, deep nesting and oversized input.
    private class Syntax(private val source: String) {
        /**
         * remaining is a budget of values shared by the whole scan, so wide documents are bounded
         * as well as deep ones.
         */
        private var at = 0; private var remaining = 100_000
        private val numeric = Regex("")
        private fun space() { while (at < source.length && source[at] in " \t\r\n") at++ }
        private fun take(char: Char): Boolean { if (at < source.length && source[at] == char) { at++; return true }; return false }
        /**
         * Returns the literal with both quotes, so the caller can hand it to the JSON parser to
         * unescape.
         */
        private fun quoted(): String { val start = at; require(take('"')) { bad() }
            // Raw control characters below U+0020 must be escaped inside strings.
            while (at < source.length) { val char = source[at++]; if (char == '"') return source.substring(start, at); require(char.code >= 32) { bad() }
                if (char == '\\') { require(at < source.length) { bad() }; val escaped = source[at++]; if (escaped == 'u') repeat(4) { require(at < source.length && source[at++] in "0123456789abcdefABCDEF") { bad() } } else require(escaped in "\"\\/bfnrt") { bad() } }
            }
            // Reaching the end of input without a closing quote is rejected.
            bad()
        }
        /**
         * Each value costs one unit of the budget, and depth is limited to 32 levels of nesting.
         */
        private fun value(depth: Int) { require(--remaining >= 0 && depth <= 32) { bad() }; space(); when {
            take('{') -> { val keys = hashSetOf<String>(); space(); if (!take('}')) { do { space(); require(keys.add((Json.parseToJsonElement(quoted()) as? JsonPrimitive ?: bad()).content)) { bad() }; space(); require(take(':')) { bad() }; value(depth + 1); space() } while (take(',')); require(take('}')) { bad() } } }
            // No single array may hold more than 10,000 elements.
            take('[') -> { var count = 0; space(); if (!take(']')) { do { require(++count <= 10_000) { bad() }; value(depth + 1); space() } while (take(',')); require(take(']')) { bad() } } }
            at < source.length && source[at] == '"' -> quoted()
            else -> { val start = at; while (at < source.length && source[at] !in "") at++; require(source.substring(start, at) in setOf("true", "false", "null") || numeric.matches(source.substring(start, at))) { bad() } }
        } }
        /**
         * Trailing content after the top-level value, other than whitespace, is rejected.
         */
        fun validate() { value(0); space(); require(at == source.length) { bad() } }
    }
}

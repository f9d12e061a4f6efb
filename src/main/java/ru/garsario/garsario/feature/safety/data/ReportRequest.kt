/*
 * Builds the JSON body of a report from the API codes of the target type and reason, plus the
 * target id and an optional comment.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Тело ReportRequest. */
object ReportRequest {
    const val COMMENT_MAX = 500

    /**
     * The comment is trimmed, cut to COMMENT_MAX characters and left out entirely when null or
     * blank, so "  hi " is sent as "hi".
     */
    fun body(target: ReportTarget, reason: ReportReason, comment: String?): JsonObject =
        buildJsonObject {
            put("targetType", target.type.api)
            put("targetId", target.id)
            put("reason", reason.api)
            (comment?.trim().orEmpty()).take(COMMENT_MAX).takeIf { it.isNotEmpty() }
                ?.let { put("comment", it) }
        }
}

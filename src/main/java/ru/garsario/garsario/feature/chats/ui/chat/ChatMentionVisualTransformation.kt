/*
 * Shows known members' @login mentions as a coloured @displayName in a text field, while the
 * stored text keeps the login. filter walks the text once. It swaps each matched mention for its
 * label and fills two offset tables, one for each direction. The returned OffsetMapping reads
 * caret positions from these tables.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import java.util.Locale

/**
 * Подсвечивает `@логин` участников, показывая вместо него `@имя`; label никогда
 * не становится текстом в поле. Offset mapping переводит позиции каретки между
 * исходным и показанным текстом.
 */
class ChatMentionVisualTransformation(
    private val members: List<ChatMentionCandidate>,
    private val color: Color = Color(0xFF1976D2),
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Logins are deduplicated case-insensitively, so the first member wins. They are then
        // sorted longest first, so "@annabel" is tried before "@anna".
        val candidates = buildList {
            val seen = mutableSetOf<String>()
            members.filter { validMentionLogin(it.login) }.forEach { member ->
                if (seen.add(member.login.lowercase(Locale.ROOT))) add(member)
            }
        }.sortedByDescending { it.login.length }
        val excluded = mentionExcludedSpans(text.text)
        // Index k holds the visual offset for original offset k. The extra slot covers the caret
        // after the last character.
        val originalToVisual = IntArray(text.length + 1)
        // Index v holds the original offset for visual offset v. The leading 0 pairs visual 0 with
        // original 0, and each shown character appends the original offset after it.
        val visualToOriginal = mutableListOf(0)
        val result = buildAnnotatedString {
            var i = 0
            var visualOffset = 0
            while (i < text.length) {
                val start = mentionStartBoundary(text.text, i)
                // A mention needs an '@' at a start boundary, outside any excluded span, followed
                // by a known login that ends at an end boundary.
                val member = when {
                    text[i] != '@' || !start -> null
                    excluded.any { i in it } -> null
                    else -> candidates.firstOrNull {
                        val end = i + it.login.length + 1
                        text.text.startsWith("@${it.login}", i, ignoreCase = true) &&
                            mentionEndBoundary(text.text, end)
                    }
                }
                val sourceLength = if (member == null) 1 else member.login.length + 1
                val label = member?.let { "@${it.displayName.ifBlank { it.login }}" }
                val labelLength = label?.length ?: 1
                if (label == null) append(text.subSequence(i, i + 1)) else withStyle(SpanStyle(color)) { append(label) }
                // Offsets inside a mention are interpolated. For "@bob" shown as "@Robert" (4 to
                // 7), offsets 0..4 map to 0,1,3,5,7 past visualOffset. The last slot is rewritten
                // by the next step with the same value.
                repeat(sourceLength + 1) { originalToVisual[i + it] = visualOffset + if (member == null || it == 0) it else ((it - 1) * (labelLength - 1) / (sourceLength - 1)) + 1 }
                // Label characters map back in proportion: the same example gives 1,1,2,2,3,3,4
                // past i, so a caret inside the label stays within the login.
                repeat(labelLength) { visualToOriginal += i + if (member == null) it + 1 else ((it * (sourceLength - 1)) / (labelLength - 1)) + 1 }
                i += sourceLength
                visualOffset += labelLength
            }
        }
        return TransformedText(result, object : OffsetMapping {
            // Offsets outside the text are clamped to the ends of the tables.
            override fun originalToTransformed(offset: Int): Int = originalToVisual[offset.coerceIn(0, text.length)]
            override fun transformedToOriginal(offset: Int): Int = visualToOriginal[offset.coerceIn(0, result.length)]
        })
    }
}

/*
 * Checks input for creating a channel and whether a post's report key is in a hidden set.
 */
package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType

object ChannelRules {
    /**
     * An address starts with a letter and has 4 to 40 characters.
     */
    private val address = "[A-Za-z][A-Za-z0-9_]{3,39}".toRegex()

    fun validAddress(value: String): Boolean = address.matches(value)

    fun canCreate(name: String, slug: String): Boolean {
        // The length limit counts the untrimmed name, so surrounding spaces count toward 100.
        return name.trim().isNotEmpty() && name.length <= 100 && validAddress(slug)
    }

    fun visiblePost(id: String, hidden: Set<String>): Boolean =
        ReportKeys.key(ReportTargetType.Post, id) !in hidden
}

/*
 * Holds the revision and source flags that ContactAliasProtocol080.source has checked. toString
 * prints all four fields.
 */
package ru.garsario.garsario.feature.contacts.data

internal data class ContactAliasSource080(
    val revision: String,
    val selected: Boolean,
    val isCurrentSource: Boolean,
    val canWrite: Boolean,
) {
    override fun toString(): String =
        "ContactAliasSource080(revision=$revision, selected=$selected, " +
            "isCurrentSource=$isCurrentSource, canWrite=$canWrite)"
}

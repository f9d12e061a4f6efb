/*
 * A contact's display name and phones, where phone is the first entry or empty.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

data class ContactPreview103(
    val name: String,
    val phones: List<String>
) {
    constructor(name: String, phone: String) : this(name, listOf(phone))
    val phone: String get() = phones.firstOrNull().orEmpty()
}

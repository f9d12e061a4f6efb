/*
 * Holds the screen state for creating a chat: the title, the people search query and its results,
 * the ordered selection, contact lists, and progress and error flags for searching, creating and
 * opening.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

data class NewChatUiState(
    /** Название группы/канала. */
    val title: String = "",
    val query: String = "",
    val results: List<UserPick> = emptyList(),
    /** Выбранные участники (порядок выбора). */
    val selected: List<UserPick> = emptyList(),
    val searching: Boolean = false,
    val searched: Boolean = false,
    /** Запрос достаточно длинный для поиска на сервере. */
    val searchable: Boolean = false,
    val searchError: String? = null,
    val creating: Boolean = false,
    val directory: List<UserPick> = emptyList(),
    val frequent: List<UserPick> = emptyList(),
    val self: UserPick? = null,
    val loadingContacts: Boolean = false,
    val contactsError: String? = null,
    val openingId: String? = null,
    val openError: String? = null,
    val groupMode: Boolean = false,
    /** OFF по умолчанию. */
    val officialGroup: Boolean = false,
) {
    /**
     * Matches users by id only, so a user whose other fields differ still counts as selected.
     */
    fun isSelected(id: String): Boolean = selected.any { it.id == id }
}

/*
 * people becomes null after a failed load; busy holds user ids mid-unblock.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

data class BlockedUsersUiState(
    val loading: Boolean = true,
    val people: List<BlockedUser>? = emptyList(),
    val error: String? = null,
    val busy: Set<String> = emptySet(),
)

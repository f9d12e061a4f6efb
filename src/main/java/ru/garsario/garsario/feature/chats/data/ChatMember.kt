package ru.garsario.garsario.feature.chats.data

data class ChatMember(
    val id: String,
    val name: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarUrl: String? = null,
    val login: String? = null,
    val role: String = "member",         // owner | admin | member
    // Whether the member still has access to the chat
    val canAccess: Boolean = true,
) {
    /**
     * Owner and admin both count. Any other role string does not.
     */
    val isChatAdmin get() = role == "owner" || role == "admin"
}

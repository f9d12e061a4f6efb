package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Детали чата. */
@Serializable
data class ChatInfoRoute(
    val chatId: String,
    val title: String = "",
    val peerId: String? = null,
    val type: String = "group",
    val systemKey: String? = null,
    val avatarUrl: String? = null,
    /** Id сім'ї (family), якщо є; інакше null. */
    val familyId: String? = null,
)

/*
 * Holds the admin dashboard counters. fromJson reads each one by key with int, so absent or
 * non-numeric fields become 0.
 */
package ru.garsario.garsario.feature.admin.data

import kotlinx.serialization.json.JsonObject

data class AdminStats(
    val users: Int = 0,
    val families: Int = 0,
    val posts: Int = 0,
    val events: Int = 0,
    val chats: Int = 0,
    val messages: Int = 0,
) {
    companion object {
        /**
         * For example, {"users": 12} yields users 12 and every other count 0.
         */
        fun fromJson(j: JsonObject) = AdminStats(
            users = j.int("users"),
            families = j.int("families"),
            posts = j.int("posts"),
            events = j.int("events"),
            chats = j.int("chats"),
            messages = j.int("messages"),
        )
    }
}

package ru.garsario.garsario.core.push

/**
 * Returns the value bound to a user and session, or null.
 */
interface PushCurrentAssociation128 {
    fun current(userId: String, sessionId: String): String?
}

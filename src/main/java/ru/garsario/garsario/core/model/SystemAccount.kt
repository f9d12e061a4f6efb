/*
 * Fixed identity of the built-in system account; isSystem matches ids, null gives false.
 */
package ru.garsario.garsario.core.model

object SystemAccount {
    const val ID = "heon-system"
    const val NAME = "Система"
    const val SUBTITLE = "Официальные уведомления HEON"
    fun isSystem(userId: String?) = userId == ID
}

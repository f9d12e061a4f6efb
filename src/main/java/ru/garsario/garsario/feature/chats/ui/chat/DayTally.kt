/*
 * Immutable pair of counts, total and picked, compared by value.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class DayTally(val total: Int, val picked: Int)

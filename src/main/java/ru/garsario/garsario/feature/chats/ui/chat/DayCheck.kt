/*
 * Three-state value with the constants None, Some and All.
 */
package ru.garsario.garsario.feature.chats.ui.chat

enum class DayCheck { None, Some, All }

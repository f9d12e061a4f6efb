/*
 * Actions for a channel: pin, mute, their reversals, and leave.
 */
package ru.garsario.garsario.feature.chats.ui.list

enum class ChannelAction { Pin, Unpin, Mute, Unmute, Leave }

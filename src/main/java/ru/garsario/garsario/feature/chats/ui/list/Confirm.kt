package ru.garsario.garsario.feature.chats.ui.list

/** Text for a confirmation dialog: title, message and button label. */
data class Confirm(val title: String, val text: String, val button: String)

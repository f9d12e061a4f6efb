package ru.garsario.garsario.feature.chats.ui.chat

/** A person composing right now. */
data class Typer(val userId: String, val name: String, val avatarUrl: String? = null)

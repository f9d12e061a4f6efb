package ru.garsario.garsario.feature.chats.ui.games

/** A cell of the endless gomoku paper, by column [x] and row [y]; either may be negative. */
internal data class PaperCell(val x: Int, val y: Int)

package ru.garsario.garsario.feature.chats.ui.media.editor

/** Настройка кисти: цвет и толщина (dp). */
data class BrushStyle(val color: Long, val widthDp: Float)

package ru.garsario.garsario.feature.chats.ui.chat

/** Геометрия времени + ✓✓ внутри пузыря. */
internal data class MetaPlacement(val width: Int, val height: Int, val metaY: Int, val inline: Boolean)

/*
 * Holds four floats in a data class, compared by value.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

internal data class Corner(val x: Float, val y: Float, val sx: Float, val sy: Float)

/*
 * Holds the canvas width, height and frame count returned by readGifInfo116.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

data class GifInfo116(val width: Int, val height: Int, val frames: Int)

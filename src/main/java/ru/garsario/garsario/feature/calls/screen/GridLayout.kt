/*
 * Holds grid sizes; contentWidth adds 8 between columns, so 3 columns of 100 give 316.
 */
package ru.garsario.garsario.feature.calls.screen

data class GridLayout(val columns: Int, val rows: Int, val tileWidth: Float, val tileHeight: Float, val scroll: Boolean) {
    val contentWidth get() = columns * tileWidth + (columns - 1) * 8f
}

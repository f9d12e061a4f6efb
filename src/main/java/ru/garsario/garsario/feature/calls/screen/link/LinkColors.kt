/*
 * Fixed, fully opaque ARGB colors: one per link grade, picked by LinkGrade.color, plus fills for
 * diagram nodes and cards.
 */
package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.ui.graphics.Color

/** Цвета полосы и диаграммы. */
object LinkColors {
    val Good = Color(0xFF4CC38A)
    val Weak = Color(0xFFE9B44C)
    val Broken = Color(0xFFE5534B)
    val Unknown = Color(0xFF9A96AE)
    val Ringing = Color(0xFFF5C518)
    val nodeFill = Color(0xFF241F31)
    val cardFill = Color(0xFF1F1B2B)
}

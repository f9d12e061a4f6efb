package ru.garsario.garsario.feature.families.ui

import androidx.compose.ui.graphics.Color

/** Цвета контейнера и текста бейджа. */
private data class BadgeColors(val container: Color, val content: Color)

/*
 * Sets the colour tone of a StatusBadge, which badgeColors resolves from the theme.
 */
package ru.garsario.garsario.feature.families.ui

enum class BadgeTone { Primary, Secondary, Warning, Error }

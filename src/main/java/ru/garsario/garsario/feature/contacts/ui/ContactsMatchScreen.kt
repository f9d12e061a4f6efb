package ru.garsario.garsario.feature.contacts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * As a top-level val, one lambda instance is reused everywhere.
 */
private val titleKnownInHeon: @Composable () -> Unit = { Text("Знакомые в HEON") }

private val doneButtonText: @Composable RowScope.() -> Unit = { Text("Готово") }

/**
 * A null content description makes the icon decorative, so screen readers announce only the label.
 * The 8.dp spacer keeps the icon off the text.
 */
private val allowAndFindButton: @Composable RowScope.() -> Unit = { Icon(XionIcons.search, null); Spacer(Modifier.width(8.dp)); Text("Разрешить и найти") }

private val skipButtonText: @Composable RowScope.() -> Unit = { Text("Пропустить") }

private val writeButtonText: @Composable RowScope.() -> Unit = { Text("Написать") }

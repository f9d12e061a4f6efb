package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

private val registerTitle = @Composable {
    Text("Регистрация")
}

/**
 * Unlike the chip icons, this one has no text beside it, so it needs an accessibility description.
 */
private val backIcon = @Composable {
    Icon(
        imageVector = XionIcons.arrowBack,
        contentDescription = "Назад",
    )
}

/**
 * The icon has no content description because the text beside it labels the row; 8dp separates
 * them.
 */
private val yearLabelWithIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = XionIcons.calendarViewMonth,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Год", style = MaterialTheme.typography.titleMedium)
}

private val dateLabelWithIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = XionIcons.event,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Дата", style = MaterialTheme.typography.titleMedium)
}

/**
 * Sized to FilterChipDefaults.IconSize to match a filter chip's icon slot.
 */
private val checkIcon = @Composable {
    Icon(
        imageVector = XionIcons.check,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize),
    )
}

private val registerScreenPreview = @Composable {
    RegisterScreen(RegisterUiState(), {}, {}, null)
}

private val registerScreenPreviewSecond = @Composable {
    RegisterScreen(RegisterUiState(), {}, {}, null)
}

/**
 * Differs from the other previews only by passing true as the first RegisterUiState argument.
 */
private val registerScreenLoadingPreview = @Composable {
    RegisterScreen(RegisterUiState(true), {}, {}, null)
}

package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The text carries its own 24dp start, 16dp top and 12dp end inset.
 */
private val birthDateTitle = @Composable {
    Text(
        "Дата рождения",
        modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp),
    )
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

private val okButtonText: @Composable RowScope.() -> Unit = {
    Text("ОК")
}

private val birthYearLabel = @Composable {
    Text("Год рождения")
}

/**
 * Kept separate from cancelButtonText, so editing either label leaves the other unchanged.
 */
private val yearCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

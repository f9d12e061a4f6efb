package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits it to a button's row-scoped content slot.
 */
private val recheckButtonText: @Composable RowScope.() -> Unit = {
    Text("Проверить снова")
}

private val codeFromEmailText = @Composable {
    Text("Код из письма")
}

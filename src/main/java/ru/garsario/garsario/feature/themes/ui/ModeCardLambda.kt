/*
 * Holds the values a mode card needs as a (ColumnScope, Composer, Int) -> Unit object; invoke
 * passes the stored appearance, callbacks and title, followed by the scope, composer and changed
 * value, to modeCardLambda0.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.core.theme.ThemeMode

private class ModeCardLambda(
    private val appearance: Appearance,
    private val onSelect: (ThemeMode) -> Unit,
    private val onPreview: (Boolean) -> Unit,
    private val title: String,
    private val onModeChange: (ThemeMode) -> Unit,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        modeCardLambda0(appearance, onSelect, onPreview, title, onModeChange, scope, composer, changed)
    }
}

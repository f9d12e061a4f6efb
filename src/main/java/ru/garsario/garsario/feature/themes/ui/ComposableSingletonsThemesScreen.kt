/*
 * Holds fixed Compose content for a themes screen as lambdas stored as vals of one object, so each
 * is created once and every use shares the same instance. The entries are independent: section
 * headers pass only a title to SettingsSection, button labels are plain Text, and one entry shows
 * a spinner; none reads shared state or needs a call order.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.settings.ui.SettingsSection

internal object ComposableSingletonsThemesScreen {
    val appearanceTitle: @Composable () -> Unit = @Composable {
        Text("Оформление")
    }

    val themeModeSection: @Composable () -> Unit = @Composable {
        SettingsSection(title = "Светлая или тёмная")
    }

    val textSizeSection: @Composable () -> Unit = @Composable {
        SettingsSection(title = "Размер текста")
    }

    val chatBackgroundSection: @Composable () -> Unit = @Composable {
        SettingsSection(title = "Фон чатов")
    }

    /**
     * Fills the available width and pads 32dp on every side, so the spinner sits centred in a
     * padded band rather than against an edge.
     */
    val loadingIndicator: @Composable () -> Unit = @Composable {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
    }

    /**
     * The RowScope receiver gives this lambda the type of a Material3 button content slot, so it
     * can be passed there directly; the other button labels below share this shape.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }

    /**
     * Draws nothing; the BoxScope receiver lets it fill a Box content slot where no content should
     * appear.
     */
    val emptyBackgroundContent: @Composable BoxScope.() -> Unit = @Composable {
            // пусто
    }

    val resetButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("По умолчанию")
    }

    val doneButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("Готово")
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }
}

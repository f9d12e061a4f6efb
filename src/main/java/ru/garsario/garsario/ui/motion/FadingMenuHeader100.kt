/*
 * Supplies Compose chrome for screens under a menu: a header box painted with a black fade whose
 * strength follows the theme background, a composition local with the content padding below the
 * menu, and a pull-to-refresh wrapper that reads that local to push its indicator below the menu's
 * top inset. Without a provider higher in the tree the local yields zero padding, so the indicator
 * sits at the very top.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Верхний fade-шейд меню: чёрный градиент, уходящий в прозрачный.
 *
 * Плотность шейда следует поверхности: на тёмном фоне — плотный (0.86),
 * на светлом — мягкий (0.14).
 */
@Composable
fun FadingMenuHeader100(content: @Composable () -> Unit) {
    // Luminance under 0.5 counts as a dark background; a near-black surface at 0.02 takes the 0.86
    // shade, while a white one at 1.0 takes 0.14.
    val shadeBase = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
        Color.Black.copy(alpha = 0.86f)
    } else {
        Color.Black.copy(alpha = 0.14f)
    }
    // At 65% of the height the alpha drops to 80% of the base, which is 0.688 on dark or 0.112 on
    // light, and it reaches transparent at the bottom; the box wraps its content, so the fade
    // spans whatever height the content takes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("menu-header-fade100")
            .background(
                Brush.verticalGradient(
                    0.0f to shadeBase,
                    0.65f to shadeBase.copy(alpha = shadeBase.alpha * 0.8f),
                    1.0f to Color.Transparent,
                ),
            ),
    ) {
        content()
    }
}

// Отступы контента под меню; верхний задаёт сдвиг индикатора обновления.
val LocalMenuContentPadding100 = staticCompositionLocalOf { PaddingValues(0.dp) }

/**
 * Pull-to-refresh для контентных экранов под шторкой меню. Обёртка над
 * [PullToRefreshBox], сдвигающая индикатор вниз на верхний отступ из
 * [LocalMenuContentPadding100].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuPullToRefresh100(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same state goes to both the box and the indicator, so the indicator tracks the pull
    // distance.
    val state = androidx.compose.material3.pulltorefresh.rememberPullToRefreshState()
    val menuPadding = LocalMenuContentPadding100.current
    // Only the top inset is used; with 56.dp of top padding the indicator is drawn 56dp below the
    // box's top edge.
    val refreshTopPadding = menuPadding.calculateTopPadding()
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = isRefreshing,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = refreshTopPadding)
                    .testTag("menu-refresh100"),
            )
        },
        content = content,
    )
}

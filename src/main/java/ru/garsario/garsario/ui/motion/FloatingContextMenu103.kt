/*
 * Shows a context menu in a Popup placed by ContextMenuPosition103 against optional anchor bounds,
 * with an optional reactions panel stacked above a scrollable menu panel. Both panels share one
 * rounded shape, container color and tint. Each draws a glass surface or a plain background
 * depending on LocalCommonGlassEnabled. Nothing is composed until expanded is true.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ru.garsario.garsario.core.theme.LocalAppPalette

/**
 * Returns the same FloatingContextAnchor103 across recompositions, so whatever it holds is not
 * reset each time the caller recomposes.
 */
@Composable
fun rememberFloatingContextAnchor103(): FloatingContextAnchor103 = remember { FloatingContextAnchor103() }

@Composable
fun FloatingContextMenu103(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    anchorBounds: IntRect? = null,
    modifier: Modifier = Modifier,
    properties: PopupProperties = PopupProperties(focusable = true),
    reactions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning early composes no Popup at all, so collapsing removes it and onDismissRequest is
    // only wired while expanded.
    if (!expanded) return
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // 8.dp in whole pixels, for example 16px at density 2.0, handed to the position provider.
    val marginPx = with(density) { 8.dp.roundToPx() }
    // Keyed on the anchor bounds and margin, so the provider is rebuilt and the popup repositioned
    // only when one of them changes.
    val positionProvider = remember(anchorBounds, marginPx) {
        ContextMenuPosition103(anchorBounds, marginPx)
    }
    val shape = RoundedCornerShape(28.dp)
    val colorScheme = MaterialTheme.colorScheme
    val containerColor = colorScheme.surfaceContainerHigh
    // Tint that stands out most against the opaque glass container.
    val tintColor = listOf(colorScheme.onSurface, colorScheme.error, colorScheme.primary).maxBy {
        glassTintAlpha091(
            opaqueGlassContainer(containerColor, colorScheme.surface),
            colorScheme.surface,
            it,
        )
    }
    val glassEnabled = LocalCommonGlassEnabled.current
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        Column(
            modifier = modifier
                .widthIn(max = minOf(320, (configuration.screenWidthDp - 16).coerceAtLeast(1)).dp)
                .heightIn(max = (configuration.screenHeightDp * 0.8f).dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The reactions panel has no weight, so the Column measures it first at its natural
            // height.
            if (reactions != null) {
                AppGlassRoot091(
                    LocalAppPalette.current,
                    Modifier
                        .shadow(8.dp, shape)
                        .clip(shape),
                ) {
                    Column(
                        modifier = Modifier
                            .then(
                                if (glassEnabled) {
                                    // Both branches use the same shape and container color, so
                                    // only the surface treatment changes when glass is off. The
                                    // menu panel below repeats this choice and must stay in step.
                                    Modifier.commonGlassSurface(shape, containerColor, tintColor)
                                } else {
                                    Modifier.background(containerColor, shape)
                                }
                            )
                            .testTag("floating-context-reactions103")
                            .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        CommonGlassDecoration(false) { reactions() }
                    }
                }
            }
            AppGlassRoot091(
                LocalAppPalette.current,
                Modifier
                    .weight(1f, fill = false)
                    .shadow(8.dp, shape)
                    .clip(shape),
            ) {
                Column(
                    modifier = Modifier
                        .then(
                            if (glassEnabled) {
                                Modifier.commonGlassSurface(shape, containerColor, tintColor)
                            } else {
                                Modifier.background(containerColor, shape)
                            }
                        )
                        .testTag("floating-context-menu103")
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Items run in the inner Column's scope and stack from the top at their
                    // natural height.
                    CommonGlassDecoration(false) { content() }
                }
            }
        }
    }
}

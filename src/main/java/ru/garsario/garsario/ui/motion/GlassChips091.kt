/*
 * Wraps the Material 3 filter and input chips so that, when common glass applies, they draw on the
 * shared control-glass surface instead of their own container and border. Each wrapper first
 * decides whether glass applies and picks container and content colors from the selection state.
 * It then builds a modifier of touch bounds followed by the glass surface and re-wraps each slot
 * with the caller's minimum interactive size. Finally it calls the Material chip with that minimum
 * cleared, and with transparent containers and no border when the caller passed the defaults.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.SelectableChipElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Wraps a chip slot so it keeps the caller's minimum interactive size, even when
 * the chip itself runs with that minimum cleared for the glass surface.
 */
@Composable
private fun chipSlot091(slot: (@Composable () -> Unit)?): (@Composable () -> Unit)? {
    // The local is read here, at the wrapper's call site, which lies outside the provider that
    // clears the minimum. The lambda therefore re-provides the caller's original value inside the
    // chip.
    val minimum = LocalMinimumInteractiveComponentSize.current
    // A null slot stays null, so the Material chip still sees the slot as absent rather than as an
    // empty lambda.
    if (slot == null) return null
    return {
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides minimum, slot)
    }
}

/**
 * Material filter chip that sits on the shared control-glass surface when common
 * glass is enabled. In that case the default container colors and the default
 * border are dropped so the glass surface owns the chip chrome.
 */
@Composable
fun FilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    shape: Shape = CircleShape,
    colors: SelectableChipColors = FilterChipDefaults.filterChipColors(),
    elevation: SelectableChipElevation = FilterChipDefaults.filterChipElevation(),
    border: BorderStroke? = FilterChipDefaults.filterChipBorder(
        enabled = enabled,
        selected = selected
    ),
    interactionSource: MutableInteractionSource? = null,
    glassEnabled: Boolean = true
) {
    // Glass needs all three conditions: this chip's flag, an enabled chip and the ambient local.
    // Disabled chips always keep plain Material styling.
    val commonGlass = glassEnabled && enabled && LocalCommonGlassEnabled.current
    // Compares against a freshly built default set. Any caller customization makes this false, and
    // the caller's colors then pass through untouched.
    val colorsAreDefault = colors == FilterChipDefaults.filterChipColors()
    // Also decides ownChrome, so the glass surface draws its own chrome only when the caller kept
    // the default border.
    val borderIsDefault =
        border == FilterChipDefaults.filterChipBorder(enabled = enabled, selected = selected)
    // Captured before the provider below replaces it with 0.dp. The touch-bounds modifier still
    // receives the real minimum.
    val baseMinimum = LocalMinimumInteractiveComponentSize.current
    val chrome = MaterialTheme.colorScheme
    // These colors feed only the glass surface. For example, a selected chip gets
    // secondaryContainer behind the glass, while the Material chip's own container is made
    // transparent.
    val containerColor = if (selected) {
        chrome.secondaryContainer
    } else {
        chrome.surface
    }
    val contentColor = if (selected) {
        chrome.onSecondaryContainer
    } else {
        chrome.onSurfaceVariant
    }
    // The caller's modifier comes first, then touch bounds, then the glass surface. Without glass
    // nothing is appended.
    val chipModifier = modifier.then(
        if (commonGlass) {
            Modifier.controlTouchBounds091(baseMinimum).controlGlassSurface091(
                shape = shape,
                containerColor = containerColor,
                contentColor = contentColor,
                ownChrome = borderIsDefault
            )
        } else {
            Modifier
        }
    )
    // The label parameter is non-null, so the wrapper always returns a lambda here and the
    // assertion holds.
    val labelSlot = chipSlot091(label)!!
    val leadingSlot = chipSlot091(leadingIcon)
    val trailingSlot = chipSlot091(trailingIcon)

    // With glass on, the chip lays out without the minimum-size enlargement; the minimum is
    // applied through controlTouchBounds091 instead. Slots restore the original value for their
    // own content.
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides if (commonGlass) 0.dp else baseMinimum
    ) {
        androidx.compose.material3.FilterChip(
            selected = selected,
            onClick = onClick,
            label = labelSlot,
            modifier = chipModifier,
            enabled = enabled,
            leadingIcon = leadingSlot,
            trailingIcon = trailingSlot,
            shape = shape,
            colors = if (commonGlass && colorsAreDefault) {
                // Only the two container colors become transparent. Label, icon and disabled
                // colors still come from the defaults, so text stays readable over the glass.
                colors.copy(
                    containerColor = Color.Transparent,
                    selectedContainerColor = Color.Transparent
                )
            } else {
                colors
            },
            elevation = elevation,
            border = if (commonGlass && borderIsDefault) null else border,
            interactionSource = interactionSource
        )
    }
}

/**
 * Input chips use the same component-local glass ownership as filter chips.
 */
@Composable
fun InputChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    avatar: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    shape: Shape = CircleShape,
    colors: SelectableChipColors = InputChipDefaults.inputChipColors(),
    elevation: SelectableChipElevation = InputChipDefaults.inputChipElevation(),
    border: BorderStroke? = InputChipDefaults.inputChipBorder(
        enabled = enabled,
        selected = selected
    ),
    interactionSource: MutableInteractionSource? = null,
    glassEnabled: Boolean = true
) {
    // Same decision as in FilterChip, but against the input-chip defaults. A chip that is disabled
    // or has glassEnabled false skips the glass entirely.
    val commonGlass = glassEnabled && enabled && LocalCommonGlassEnabled.current
    val colorsAreDefault = colors == InputChipDefaults.inputChipColors()
    val borderIsDefault =
        border == InputChipDefaults.inputChipBorder(enabled = enabled, selected = selected)
    val baseMinimum = LocalMinimumInteractiveComponentSize.current
    val chrome = MaterialTheme.colorScheme
    val containerColor = if (selected) {
        chrome.secondaryContainer
    } else {
        chrome.surface
    }
    val contentColor = if (selected) {
        chrome.onSecondaryContainer
    } else {
        chrome.onSurfaceVariant
    }
    val chipModifier = modifier.then(
        if (commonGlass) {
            Modifier.controlTouchBounds091(baseMinimum).controlGlassSurface091(
                shape = shape,
                containerColor = containerColor,
                contentColor = contentColor,
                ownChrome = borderIsDefault
            )
        } else {
            Modifier
        }
    )
    // The label always yields a lambda. The leading, avatar and trailing slots stay null when not
    // given.
    val labelSlot = chipSlot091(label)!!
    val leadingSlot = chipSlot091(leadingIcon)
    val avatarSlot = chipSlot091(avatar)
    val trailingSlot = chipSlot091(trailingIcon)

    // This is the same clearing step as in FilterChip. It must enclose the chip call, because the
    // slots were wrapped before it and so captured baseMinimum.
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides if (commonGlass) 0.dp else baseMinimum
    ) {
        androidx.compose.material3.InputChip(
            selected = selected,
            onClick = onClick,
            label = labelSlot,
            modifier = chipModifier,
            enabled = enabled,
            leadingIcon = leadingSlot,
            avatar = avatarSlot,
            trailingIcon = trailingSlot,
            shape = shape,
            colors = if (commonGlass && colorsAreDefault) {
                // The avatar and icon colors are left as passed. Only the containers become
                // transparent, so the glass surface shows through.
                colors.copy(
                    containerColor = Color.Transparent,
                    selectedContainerColor = Color.Transparent
                )
            } else {
                colors
            },
            elevation = elevation,
            border = if (commonGlass && borderIsDefault) null else border,
            interactionSource = interactionSource
        )
    }
}

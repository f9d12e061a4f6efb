/*
 * Every public control here takes the same parameters and defaults as its Material3 namesake and
 * forwards them unchanged, so moving a screen over is only an import change. For the pressable
 * controls, pressSource supplies one MutableInteractionSource that goes both to pressMotion and to
 * the Material control, and that is how the control's own clicks reach the press effect.
 * IconButton can also move its container fill onto the common glass: it reserves touch room with
 * controlTouchBounds091 and clears Material's own minimum size through a composition local.
 * ModalBottomSheet can animate its content height, and GlassMenuContent093 puts menu items on
 * glass. FloatingContextAnchor103 keeps layout coordinates so that a local press point can later
 * become a window offset.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.FloatingActionButtonElevation
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.PopupProperties

// Drop-in wrappers over the Material3 controls of the same names. Pressable ones scale while held
// (pressMotion); the rest pass straight through, so every screen draws through one place.

@Composable
private fun pressSource(source: MutableInteractionSource?): MutableInteractionSource =
    source ?: remember { MutableInteractionSource() }

/** Keeps at least [minimum] of touch area around a control whose own minimum was cleared for glass. */
internal fun Modifier.controlTouchBounds091(minimum: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The minimum is converted with the layout's density, so at density 2 a 48.dp minimum becomes
    // 96 px.
    val min = minimum.roundToPx()
    // The child is measured with the incoming constraints as they are. The reported size then
    // grows to the minimum but never past the max constraint. For example, a 32 px child with a 48
    // px minimum reports 48 px, and if maxWidth is 40 px it reports 40 px instead. A child already
    // larger than the minimum keeps its own width.
    val width = maxOf(placeable.width, min).coerceAtMost(constraints.maxWidth)
    // Height follows the same rule on its own, so a wide, short child grows only vertically.
    val height = maxOf(placeable.height, min).coerceAtMost(constraints.maxHeight)
    // The reported box can be larger than the child but never smaller, because both sides start
    // from the child's measured size.
    layout(width, height) {
        // Integer division centres the child. An odd leftover puts the extra pixel after it: width
        // 48 with a 33 px child places it at x = 7, leaving 8 px on the right. When no growth was
        // needed, the offset is 0.
        placeable.place((width - placeable.width) / 2, (height - placeable.height) / 2)
    }
}

/** The control glass: the common glass surface, with its rim only when the control has no chrome of its own. */
@Composable
internal fun Modifier.controlGlassSurface091(
    shape: Shape,
    containerColor: Color,
    contentColor: Color,
    ownChrome: Boolean,
): Modifier = commonGlassSurface(shape, containerColor, contentColor, drawEdges = ownChrome)

/**
 * Filled button with the same defaults as Material's Button, plus press motion.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    elevation: ButtonElevation? = ButtonDefaults.buttonElevation(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // If the caller passes a source, the caller sees the same press events. If not, pressSource
    // remembers a fresh source for this call site, so it survives recomposition.
    val source = pressSource(interactionSource)
    // The one source goes to both pressMotion and the Material button. The button's click handling
    // emits presses into it, and pressMotion reads them together with the same enabled flag.
    // Giving the button a different source would leave pressMotion with no presses to see.
    androidx.compose.material3.Button(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, colors = colors, elevation = elevation, border = border,
        contentPadding = contentPadding, interactionSource = source, content = content,
    )
}

/**
 * Text-style button. By default it uses Material's text-button shape, colours and padding, with no
 * elevation, and it is wired like Button.
 */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.textShape,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    elevation: ButtonElevation? = null,
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.TextButton(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, colors = colors, elevation = elevation, border = border,
        contentPadding = contentPadding, interactionSource = source, content = content,
    )
}

/**
 * Outlined button. The default border is built from enabled, so a caller who passes its own border
 * also takes over its disabled look.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    elevation: ButtonElevation? = null,
    border: BorderStroke? = ButtonDefaults.outlinedButtonBorder(enabled),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.OutlinedButton(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, colors = colors, elevation = elevation, border = border,
        contentPadding = contentPadding, interactionSource = source, content = content,
    )
}

/**
 * Tonal button with Material's tonal elevation by default; its source wiring matches Button.
 */
@Composable
fun FilledTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.filledTonalShape,
    colors: ButtonColors = ButtonDefaults.filledTonalButtonColors(),
    elevation: ButtonElevation? = ButtonDefaults.filledTonalButtonElevation(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.FilledTonalButton(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, colors = colors, elevation = elevation, border = border,
        contentPadding = contentPadding, interactionSource = source, content = content,
    )
}

/**
 * With [glass] on (and common glass allowed here) a button with a container of its own sits on the
 * control glass, as the chips do; a transparent container has no surface to turn into glass.
 * Callers that draw their own rim pass false.
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    interactionSource: MutableInteractionSource? = null,
    glass: Boolean = true,
    content: @Composable () -> Unit,
) {
    val source = pressSource(interactionSource)
    // This is the container colour as the caller set it, before the glass path below replaces it.
    val container = colors.containerColor
    // Glass applies only when all four conditions hold: glass is asked for, the button is enabled,
    // LocalCommonGlassEnabled allows it, and the container would be visible. The default
    // iconButtonColors container is transparent, so a default IconButton takes the plain path. A
    // disabled button also falls back to Material's own drawing, disabled colours included.
    val commonGlass = glass && enabled && LocalCommonGlassEnabled.current &&
        container != Color.Unspecified && container.alpha > 0f
    // Read before the 0.dp override, so the touch bounds keep the caller's minimum while the glass
    // covers only the button itself.
    val baseMinimum = LocalMinimumInteractiveComponentSize.current
    // Touch bounds come first in the chain, so they wrap the glass. The outer box grows to
    // baseMinimum, while the glass is drawn only around the button's own size. ownChrome is
    // forwarded as drawEdges, so passing true here asks commonGlassSurface to draw edges.
    val glassModifier = if (commonGlass) {
        Modifier.controlTouchBounds091(baseMinimum).controlGlassSurface091(
            shape = CircleShape,
            containerColor = container,
            contentColor = colors.contentColor,
            ownChrome = true,
        )
    } else {
        // Off the glass path, nothing is added to the modifier chain.
        Modifier
    }
    // Only the glass path sets the minimum to zero. Otherwise the caller's value is passed back
    // through, so the plain path lays out exactly as Material's IconButton would. The zero stops
    // Material from padding the button out itself, which would make the glass cover that padding
    // too.
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides if (commonGlass) 0.dp else baseMinimum
    ) {
        // In the modifier order, pressMotion sits outside glassModifier, so the press effect wraps
        // the touch box and the glass together. On the glass path the container becomes
        // transparent, so Material does not paint a second fill on top of the glass. The real
        // colour has already gone into the glass surface above.
        androidx.compose.material3.IconButton(
            onClick = onClick,
            modifier = modifier.pressMotion(source, enabled).then(glassModifier),
            enabled = enabled,
            colors = if (commonGlass) colors.copy(containerColor = Color.Transparent) else colors,
            interactionSource = source,
            content = content,
        )
    }
}

/**
 * Filled icon button with no glass option; only press motion is added.
 */
@Composable
fun FilledIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = IconButtonDefaults.filledShape,
    colors: IconButtonColors = IconButtonDefaults.filledIconButtonColors(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.FilledIconButton(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, colors = colors, interactionSource = source, content = content,
    )
}

/**
 * Tonal icon button, wired the same way as FilledIconButton.
 */
@Composable
fun FilledTonalIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = IconButtonDefaults.filledShape,
    colors: IconButtonColors = IconButtonDefaults.filledTonalIconButtonColors(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.FilledTonalIconButton(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, colors = colors, interactionSource = source, content = content,
    )
}

/**
 * Material's FAB takes no enabled flag, so pressMotion always receives true here.
 */
@Composable
fun FloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = FloatingActionButtonDefaults.shape,
    containerColor: Color = FloatingActionButtonDefaults.containerColor,
    contentColor: Color = contentColorFor(containerColor),
    elevation: FloatingActionButtonElevation = FloatingActionButtonDefaults.elevation(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.FloatingActionButton(
        onClick = onClick, modifier = modifier.pressMotion(source, true), shape = shape,
        containerColor = containerColor, contentColor = contentColor, elevation = elevation,
        interactionSource = source, content = content,
    )
}

/**
 * Small FAB with the same always-enabled press wiring.
 */
@Composable
fun SmallFloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = FloatingActionButtonDefaults.smallShape,
    containerColor: Color = FloatingActionButtonDefaults.containerColor,
    contentColor: Color = contentColorFor(containerColor),
    elevation: FloatingActionButtonElevation = FloatingActionButtonDefaults.elevation(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.SmallFloatingActionButton(
        onClick = onClick, modifier = modifier.pressMotion(source, true), shape = shape,
        containerColor = containerColor, contentColor = contentColor, elevation = elevation,
        interactionSource = source, content = content,
    )
}

/**
 * Extended FAB. expanded is passed straight through, so Material handles showing and hiding the
 * text, while the shared source drives the press effect.
 */
@Composable
fun ExtendedFloatingActionButton(
    text: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    shape: Shape = FloatingActionButtonDefaults.extendedFabShape,
    containerColor: Color = FloatingActionButtonDefaults.containerColor,
    contentColor: Color = contentColorFor(containerColor),
    elevation: FloatingActionButtonElevation = FloatingActionButtonDefaults.elevation(),
    interactionSource: MutableInteractionSource? = null,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.ExtendedFloatingActionButton(
        text = text, icon = icon, onClick = onClick, modifier = modifier.pressMotion(source, true),
        expanded = expanded, shape = shape, containerColor = containerColor,
        contentColor = contentColor, elevation = elevation, interactionSource = source,
    )
}

/**
 * Non-clickable card. It has no interaction source and therefore no press motion; it is a pure
 * pass-through.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    shape: Shape = CardDefaults.shape,
    colors: CardColors = CardDefaults.cardColors(),
    elevation: CardElevation = CardDefaults.cardElevation(),
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    androidx.compose.material3.Card(
        modifier = modifier, shape = shape, colors = colors, elevation = elevation, border = border,
        content = content,
    )
}

/**
 * Clickable card. Presses act on the whole card through the shared source.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = CardDefaults.shape,
    colors: CardColors = CardDefaults.cardColors(),
    elevation: CardElevation = CardDefaults.cardElevation(),
    border: BorderStroke? = null,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val source = pressSource(interactionSource)
    // enabled goes to both the card and pressMotion, so both see the same enabled state.
    androidx.compose.material3.Card(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, colors = colors, elevation = elevation, border = border,
        interactionSource = source, content = content,
    )
}

/**
 * Non-clickable surface, forwarded without press motion.
 */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    content: @Composable () -> Unit,
) {
    androidx.compose.material3.Surface(
        modifier = modifier, shape = shape, color = color, contentColor = contentColor,
        tonalElevation = tonalElevation, shadowElevation = shadowElevation, border = border,
        content = content,
    )
}

/**
 * Clickable surface overload. Kotlin picks it when onClick is given without selected.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.Surface(
        onClick = onClick, modifier = modifier.pressMotion(source, enabled), enabled = enabled,
        shape = shape, color = color, contentColor = contentColor, tonalElevation = tonalElevation,
        shadowElevation = shadowElevation, border = border, interactionSource = source,
        content = content,
    )
}

/**
 * Selectable surface. selected is forwarded unchanged, and the press wiring matches the clickable
 * overload.
 */
@Composable
fun Surface(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    val source = pressSource(interactionSource)
    androidx.compose.material3.Surface(
        selected = selected, onClick = onClick, modifier = modifier.pressMotion(source, enabled),
        enabled = enabled, shape = shape, color = color, contentColor = contentColor,
        tonalElevation = tonalElevation, shadowElevation = shadowElevation, border = border,
        interactionSource = source, content = content,
    )
}

/**
 * Dialog pass-through. Its confirm and dismiss slots get press motion only if the caller fills
 * them with this file's buttons.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = AlertDialogDefaults.containerColor,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    titleContentColor: Color = AlertDialogDefaults.titleContentColor,
    textContentColor: Color = AlertDialogDefaults.textContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    properties: DialogProperties = DialogProperties(),
) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismissRequest, confirmButton = confirmButton, modifier = modifier,
        dismissButton = dismissButton, icon = icon, title = title, text = text, shape = shape,
        containerColor = containerColor, iconContentColor = iconContentColor,
        titleContentColor = titleContentColor, textContentColor = textContentColor,
        tonalElevation = tonalElevation, properties = properties,
    )
}

/**
 * With [expand] on, the sheet's content animates its size changes (when motion is on) instead of
 * jumping to the new height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    sheetMaxWidth: Dp = BottomSheetDefaults.SheetMaxWidth,
    sheetGesturesEnabled: Boolean = true,
    shape: Shape = BottomSheetDefaults.ExpandedShape,
    containerColor: Color = BottomSheetDefaults.ContainerColor,
    contentColor: Color = contentColorFor(containerColor),
    tonalElevation: Dp = 0.dp,
    scrimColor: Color = BottomSheetDefaults.ScrimColor,
    dragHandle: @Composable (() -> Unit)? = { BottomSheetDefaults.DragHandle() },
    contentWindowInsets: @Composable () -> WindowInsets = { BottomSheetDefaults.windowInsets },
    properties: ModalBottomSheetProperties = ModalBottomSheetProperties(),
    expand: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Motion needs both the expand parameter and LocalUiMotionEnabled. With either one off, the
    // content is composed directly.
    val animate = expand && LocalUiMotionEnabled.current
    // Every sheet parameter is forwarded; only the content slot is changed.
    androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismissRequest, modifier = modifier, sheetState = sheetState,
        sheetMaxWidth = sheetMaxWidth, sheetGesturesEnabled = sheetGesturesEnabled, shape = shape,
        containerColor = containerColor, contentColor = contentColor,
        tonalElevation = tonalElevation, scrimColor = scrimColor, dragHandle = dragHandle,
        contentWindowInsets = contentWindowInsets, properties = properties,
    ) {
        if (animate) {
            // The extra Column gives animateContentSize a single node whose size it can tween over
            // UiMotion.ELEMENT_MS. The caller's ColumnScope content then lays out in this inner
            // Column, so scope modifiers such as weight resolve against it rather than the sheet's
            // own column.
            Column(Modifier.animateContentSize(tween(UiMotion.ELEMENT_MS)), content = content)
        } else {
            // Here content runs with the sheet's own ColumnScope as receiver, so size changes jump
            // straight to the new height.
            content()
        }
    }
}

/**
 * Menu pass-through with Material's focusable popup default. For glass items, wrap the content in
 * GlassMenuContent093.
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    scrollState: ScrollState = rememberScrollState(),
    properties: PopupProperties = PopupProperties(focusable = true),
    shape: Shape = MenuDefaults.shape,
    containerColor: Color = MenuDefaults.containerColor,
    tonalElevation: Dp = MenuDefaults.TonalElevation,
    shadowElevation: Dp = MenuDefaults.ShadowElevation,
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    androidx.compose.material3.DropdownMenu(
        expanded = expanded, onDismissRequest = onDismissRequest, modifier = modifier,
        offset = offset, scrollState = scrollState, properties = properties, shape = shape,
        containerColor = containerColor, tonalElevation = tonalElevation,
        shadowElevation = shadowElevation, border = border, content = content,
    )
}

/** Menu items on the common glass, for the content of a Material menu. */
@Composable
fun GlassMenuContent093(content: @Composable ColumnScope.() -> Unit) {
    // Reads the same LocalCommonGlassEnabled switch as IconButton. When it is off, the items sit
    // in a plain Column over Material's container.
    val modifier = if (LocalCommonGlassEnabled.current) {
        // The glass fills the column's rectangular bounds with no rim, and the menu's own
        // container colour is passed in as the glass container colour.
        Modifier.commonGlassSurface(RectangleShape, MenuDefaults.containerColor, drawEdges = false)
    } else {
        Modifier
    }
    // The Column is composed in both modes, so the items keep a column layout either way.
    Column(modifier) {
        // The items are always wrapped in CommonGlassDecoration with false, whether or not the
        // glass modifier above was applied.
        CommonGlassDecoration(false) { content() }
    }
}

/**
 * List item pass-through. It takes no click handler, so a clickable modifier supplied by the
 * caller gets no press motion from here.
 */
@Composable
fun ListItem(
    headlineContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    overlineContent: @Composable (() -> Unit)? = null,
    supportingContent: @Composable (() -> Unit)? = null,
    leadingContent: @Composable (() -> Unit)? = null,
    trailingContent: @Composable (() -> Unit)? = null,
    colors: ListItemColors = ListItemDefaults.colors(),
    tonalElevation: Dp = ListItemDefaults.Elevation,
    shadowElevation: Dp = ListItemDefaults.Elevation,
) {
    androidx.compose.material3.ListItem(
        headlineContent = headlineContent, modifier = modifier, overlineContent = overlineContent,
        supportingContent = supportingContent, leadingContent = leadingContent,
        trailingContent = trailingContent, colors = colors, tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
    )
}

/**
 * String-valued field, forwarded as it is. interactionSource stays nullable and does not go
 * through pressSource, since no press motion is attached.
 */
@Composable
fun OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    prefix: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    androidx.compose.material3.OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
        readOnly = readOnly, textStyle = textStyle, label = label, placeholder = placeholder,
        leadingIcon = leadingIcon, trailingIcon = trailingIcon, prefix = prefix, suffix = suffix,
        supportingText = supportingText, isError = isError,
        visualTransformation = visualTransformation, keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions, singleLine = singleLine, maxLines = maxLines,
        minLines = minLines, interactionSource = interactionSource, shape = shape, colors = colors,
    )
}

/**
 * TextFieldValue overload, for callers that hold selection and composition state themselves. Its
 * forwarding is identical to the String version.
 */
@Composable
fun OutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    prefix: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    androidx.compose.material3.OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
        readOnly = readOnly, textStyle = textStyle, label = label, placeholder = placeholder,
        leadingIcon = leadingIcon, trailingIcon = trailingIcon, prefix = prefix, suffix = suffix,
        supportingText = supportingText, isError = isError,
        visualTransformation = visualTransformation, keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions, singleLine = singleLine, maxLines = maxLines,
        minLines = minLines, interactionSource = interactionSource, shape = shape, colors = colors,
    )
}

/**
 * Filled text field with TextFieldDefaults shape and colours; forwarded unchanged, with no press
 * motion.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    prefix: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = TextFieldDefaults.shape,
    colors: TextFieldColors = TextFieldDefaults.colors(),
) {
    androidx.compose.material3.TextField(
        value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
        readOnly = readOnly, textStyle = textStyle, label = label, placeholder = placeholder,
        leadingIcon = leadingIcon, trailingIcon = trailingIcon, prefix = prefix, suffix = suffix,
        supportingText = supportingText, isError = isError,
        visualTransformation = visualTransformation, keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions, singleLine = singleLine, maxLines = maxLines,
        minLines = minLines, interactionSource = interactionSource, shape = shape, colors = colors,
    )
}

/**
 * Where a floating context menu should open: [modifier] records the element's bounds in the
 * window, [updateFromLocal] turns a press inside it into a window [offset].
 */
class FloatingContextAnchor103 {
    /**
     * Holds the last coordinates the modifier received, so a later press is mapped through the
     * live layout rather than a stored rectangle.
     */
    private var coordinates: LayoutCoordinates? = null

    /**
     * Element bounds in window pixels, rounded to whole pixels on each edge, and null until the
     * modifier has been positioned once. These are plain fields, not Compose state, so reading
     * them during composition does not recompose anything when they change.
     */
    var bounds: IntRect? = null
        private set

    /**
     * Window position of the last press; it stays Offset.Zero until updateFromLocal runs.
     */
    var offset: Offset = Offset.Zero
        private set

    /**
     * The modifier is created once per anchor, so the caller has to keep the anchor itself (for
     * example with remember) for its values to persist across recompositions.
     */
    val modifier: Modifier = Modifier.onGloballyPositioned {
        // Stored on every callback, so updateFromLocal maps through the most recent layout.
        coordinates = it
        bounds = it.boundsInWindow().roundToIntRect()
    }

    fun updateFromLocal(local: Offset) {
        // Converts through the live coordinates while they are still attached. For example, an
        // element whose top-left sits at window (100, 200) turns a press at local (10, 5) into
        // (110, 205). Before the first layout, or after detaching, the local point is stored
        // unchanged, so the offset is then relative to the element and not the window.
        offset = coordinates?.takeIf { it.isAttached }?.localToWindow(local) ?: local
    }
}

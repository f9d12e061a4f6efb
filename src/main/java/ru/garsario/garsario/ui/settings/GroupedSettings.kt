/*
 * Builds grouped settings screens from Compose pieces: rounded cards of rows on a tinted
 * background, with icon tiles, secondary values, badges, chevrons, switches and centred action
 * buttons. SettingsGroup runs its builder lambda into a SettingsGroupScope, then draws the
 * collected rows in one card with dividers between them. SettingsRow is the base row, and
 * SettingsSwitchRow reuses it. GroupedSettingsScaffold hosts such groups in a scrolling column
 * under a top bar painted in the same background colour. Colours come from LocalAppPalette and
 * MaterialTheme, so rows, cards and bar stay consistent within one theme.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.garsario.garsario.ui.settings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AppGlassRoot091
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LargeTopAppBar
import ru.garsario.garsario.ui.motion.LocalCommonGlassEnabled
import ru.garsario.garsario.ui.motion.TopAppBar
import ru.garsario.garsario.ui.motion.commonGlassSurface
import ru.garsario.garsario.ui.net.NetAwareTitle

/**
 * Стилизованные под iOS сгруппированные настройки
 *
 * У каждой рядовой строки фиксированный левый отступ текста и одинаковый
 * минимальный размер — ряды ровно встают в строки. Иконки цветные скруглённые,
 * значения secondary, стрелки chevron-secondary
 */

/** Индент текста рядовых строк (иконка+паддинги) */
val ROW_TEXT_START = 60.dp

/** Фон под карточки (iOS groupedBackground): в светлой теме слегка притемнён серым, в тёмной почти чёрный */
@Composable
fun groupedBackground(): Color {
    val palette = LocalAppPalette.current
    val isDark = palette.isDark
    // Keyed on palette alone because isDark comes from the palette, so the blend is recomputed
    // only when the palette changes.
    return remember(palette) {
        if (isDark) {
            // Dark theme: 55% background and 45% black, so the page sits darker than the cards
            // drawn in palette.surface.
            lerp(palette.background, Color(0xFF000000), 0.45f)
        } else {
            // Light theme: 90% background mixed with 10% of the given grey, a slight dimming.
            lerp(palette.background, Color(0xFF8E8E93), 0.10f)
        }
    }
}

/** Заливка сгруппированной карточки */
@Composable
fun groupCardColor(): Color {
    val palette = LocalAppPalette.current
    val isDark = palette.isDark
    // Both branches return palette.surface, so cards take the surface colour whatever the isDark
    // value.
    return if (isDark) palette.surface else palette.surface
}

/** Приглушённый вторичный текст, читаемый на конкретном цвете карточки */
@Composable
fun secondaryTextOn(bg: Color): Color {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    // Cached per (secondary, bg) pair, so readableOn runs again only when the theme colour or the
    // background changes.
    return remember(secondary, bg) { readableOn(bg, secondary) }
}

/** Цветная скруглённая плашка с иконкой (iOS стиль: иконка на цветном фоне) */
@Composable
fun SettingsIcon(icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    // A fixed 30dp tile. Together with the 16dp row padding and 14dp spacer in SettingsRow, it
    // places titles at ROW_TEXT_START.
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        // Tint is always white, so the tile colour passed in must give contrast on its own.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    }
}

/** Группа строк внутри скруглённой карточки, опциональные заголовок и подпись */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    header: String? = null,
    footer: String? = null,
    glassEnabled: Boolean = true,
    content: SettingsGroupScope.() -> Unit
) {
    // content is a plain lambda, not composable: it only registers rows in the scope, and they are
    // drawn later in the card.
    val scope = SettingsGroupScope().apply(content)
    // An empty group draws nothing at all, not even its header or footer.
    if (scope.items.isEmpty()) return
    val card = groupCardColor()
    val bg = groupedBackground()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    ) {
        // Header is upper-cased and marked as a heading for accessibility. Its colour is checked
        // against the page background, not the card.
        if (header != null) {
            Text(
                text = header.uppercase(),
                style = MaterialTheme.typography.labelLarge,
                color = secondaryTextOn(bg),
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 6.dp)
                    .semantics { heading() }
            )
        }
        // Glass is used only when both this parameter and the composition-wide
        // LocalCommonGlassEnabled allow it.
        val commonGlass = glassEnabled && LocalCommonGlassEnabled.current
        val glassMod = if (commonGlass) {
            // The glass surface receives the same 24dp shape and card colour as the plain fallback
            // below, so both paths give the same card outline.
            Modifier.commonGlassSurface(shape = RoundedCornerShape(24.dp), container = card)
        } else {
            // Clip comes before background so the fill takes the rounded corners.
            Modifier.clip(RoundedCornerShape(24.dp)).background(card)
        }
        Column(modifier = Modifier.fillMaxWidth().then(glassMod)) {
            // Тонкий разделитель между строками, отступ слева задаёт сама строка
            scope.items.forEachIndexed { idx, (dividerStart, row) ->
                if (idx > 0) {
                    // Drawn only before rows after the first, using the start inset registered
                    // with the row that follows. Three rows give two dividers.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = dividerStart),
                        thickness = 0.8.dp,
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                }
                // Each row is drawn directly under its divider, in the order the builder added
                // them.
                row()
            }
        }
        // Footer text sits outside the card, under it, with the same secondary colour as the
        // header.
        if (footer != null) {
            Text(
                text = footer,
                style = MaterialTheme.typography.bodyMedium,
                color = secondaryTextOn(bg),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp)
            )
        }
    }
}

/** Разрыв между соседними группами (iOS Section spacing) */
@Composable
fun GroupSpacer() {
    // Spacer.size sets width and height alike. In a Column only the 28dp height acts as the gap.
    Spacer(Modifier.size(28.dp))
}

/**
 * Рядовая строка настройки: цветная иконка-плашка, подпись, value secondary,
 * стрелка. Блок целиком с высотой минимум 56 для ровной сетки
 */
@Composable
fun SettingsRow(
    title: String,
    icon: ImageVector? = null,
    iconColor: Color = SettingsColors.Gray,
    value: String? = null,
    badge: Int = 0,
    onClick: (() -> Unit)? = null,
    chevron: Boolean = onClick != null,
    titleColor: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    val card = groupCardColor()
    // Rows without onClick get no click modifier, so they give no ripple and no button role.
    val clickMod = if (onClick != null) {
        Modifier.clickable(role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    // Clickable is applied before padding, so the touch and ripple area covers the padded row and
    // its 56dp minimum height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(clickMod)
            .padding(start = 16.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon the title starts at the 16dp padding, not at ROW_TEXT_START.
        if (icon != null) {
            SettingsIcon(icon = icon, color = iconColor)
            Spacer(Modifier.width(14.dp))
        }
        // weight(1f) lets the title take the width left after the trailing items, wrapping to two
        // lines before it ellipsises.
        Text(
            text = title,
            fontSize = 17.sp,
            color = titleColor,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Value text is capped at 170dp and one line, so a long value is cut off before it can
        // crowd the title.
        if (value != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = value,
                fontSize = 16.sp,
                color = secondaryTextOn(card),
                textAlign = TextAlign.End,
                modifier = Modifier.widthIn(max = 170.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Trailing items are placed in a fixed order: value, custom trailing content, badge, then
        // chevron.
        if (trailing != null) trailing()
        // Zero or negative counts hide the badge. The count is also announced through
        // contentDescription.
        if (badge > 0) {
            Spacer(Modifier.width(8.dp))
            Badge(
                containerColor = SettingsColors.Red,
                contentColor = Color.White,
                modifier = Modifier.semantics { contentDescription = "Новых: $badge" }
            ) { Text(badge.toString(), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 2.dp)) }
        }
        // chevron defaults to onClick != null, so clickable rows show an arrow unless the caller
        // turns it off.
        if (chevron) {
            Spacer(Modifier.width(4.dp))
            Icon(
                XionIcons.chevronRight,
                contentDescription = null,
                tint = secondaryTextOn(card).copy(alpha = 0.8f),
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

/** Строка с iOS-тумблером, вся зона кликабельна через toggleable */
@Composable
fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    icon: ImageVector? = null,
    iconColor: Color = SettingsColors.Gray
) {
    // No onClick is passed, so the row itself adds neither clickable nor a chevron. toggleable on
    // the modifier makes the whole row flip the value by calling onChange(!checked).
    SettingsRow(
        title = title,
        icon = icon,
        iconColor = iconColor,
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        trailing = { Switch(checked = checked, onCheckedChange = null) }
    )
}

/** Центрированная кнопка-действие в своей строке карточки */
@Composable
fun SettingsActionRow(
    title: String,
    color: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // enabled only turns off clicking. The title colour stays the same, so callers must show the
    // disabled state through color.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = title, fontSize = 17.sp, fontWeight = FontWeight.Medium, color = color, textAlign = TextAlign.Center)
    }
}

/** Блок произвольного контента в карточке */
@Composable
fun SettingsBlockContent(content: @Composable ColumnScope.() -> Unit) {
    // Only pads the caller's content. It adds no minimum height or click handling, unlike the
    // other rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) { content() }
}

/** iOS InsetGroupedList на Scaffold с TopAppBar в цвет фона */
@Composable
fun GroupedSettingsScaffold(
    title: String,
    navigationIcon: @Composable () -> Unit = {},
    snackbar: SnackbarHostState? = null,
    contentWindowInsets: WindowInsets? = null,
    largeTitle: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // The same colour fills the glass root background, the Scaffold container and the top bar, so
    // the bar blends into the page.
    val bg = groupedBackground()
    // При largeTitle крупный заголовок сворачивается при прокрутке
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(rememberTopAppBarState())
    // Setting the scrolled container colour to bg as well keeps the bar from changing colour when
    // content scrolls under it.
    val topBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = bg,
        scrolledContainerColor = bg
    )
    val baseTypo = MaterialTheme.typography
    val palette = LocalAppPalette.current
    // The background lambda paints bg on the modifier that AppGlassRoot091 supplies.
    AppGlassRoot091(
        palette = palette,
        background = { backdropMod -> Box(backdropMod.background(bg)) }
    ) {
        Scaffold(
            modifier = if (largeTitle) Modifier.nestedScroll(scrollBehavior.nestedScrollConnection) else Modifier,
            topBar = {
                if (largeTitle) {
                    val headline = baseTypo.headlineMedium
                    // The typography override applies only inside this subtree. It changes
                    // headlineMedium to 34sp bold with 40sp line height for the large bar.
                    MaterialTheme(
                        typography = baseTypo.copy(
                            headlineMedium = headline.copy(
                                fontSize = 34.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 40.sp
                            )
                        )
                    ) {
                        LargeTopAppBar(
                            title = { NetAwareTitle { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) } },
                            navigationIcon = navigationIcon,
                            colors = topBarColors,
                            scrollBehavior = scrollBehavior
                        )
                    }
                } else {
                    // The plain bar uses the theme typography as is and has no scroll behaviour.
                    TopAppBar(
                        title = { Text(title) },
                        navigationIcon = navigationIcon,
                        colors = topBarColors
                    )
                }
            },
            snackbarHost = { if (snackbar != null) SnackbarHost(snackbar) },
            containerColor = bg,
            contentWindowInsets = contentWindowInsets ?: ScaffoldDefaults.contentWindowInsets
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(PaddingValues(top = 8.dp, bottom = 32.dp))
            ) { content() }
        }
    }
}

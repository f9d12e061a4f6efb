/*
 * Provides shared building blocks for settings screens: colors taken from the app palette and
 * Material theme, section headings, cards, icon tiles with count badges, tooltip icon buttons and
 * a navigation helper. SettingsTile is built from SettingsCard, SettingsIconBox and CountBadge,
 * and takes its subtitle color from mutedTextOn over settingsCardColor, so tiles follow the
 * current palette. BackButton is a fixed use of TooltipIconButton. The open extension wraps
 * navigate so that a route missing from the graph yields false instead of an exception.
 */
package ru.garsario.garsario.feature.settings.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem

/** Текст-заглушка для раздела, который пока недоступен. */
const val SECTION_UNAVAILABLE = "Этот раздел пока недоступен"

/** Цвет карточки настроек из текущей палитры приложения. */
@Composable
fun settingsCardColor(): Color = LocalAppPalette.current.card

/** Акцентный цвет текста, подобранный для читаемости на [bg]. */
@Composable
fun accentTextOn(bg: Color): Color {
    val primary = MaterialTheme.colorScheme.primary
    // The tone is cached with remember keyed on both the theme primary and bg, so it is recomputed
    // only when either of them changes. Here primary is the receiver and bg is the argument.
    return remember(primary, bg) { primary.accessibleTone(bg) }
}

/** Вторичный текст, подобранный для читаемости на [bg]. */
@Composable
fun mutedTextOn(bg: Color): Color {
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    // The roles are the reverse of accentTextOn: bg is the receiver and the theme variant is the
    // argument. The result is cached until either color changes.
    return remember(variant, bg) { bg.readableOn(variant) }
}

@Composable
fun SettingsSection(title: String) {
    // Heading semantics lets screen readers jump between sections. The color is matched to the
    // screen background rather than the card color, because section titles sit outside cards.
    Text(
        title,
        modifier = Modifier
            .padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 8.dp)
            .semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
        color = accentTextOn(MaterialTheme.colorScheme.background),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun SettingsCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val cardColors = CardDefaults.cardColors(
        containerColor = settingsCardColor(),
        contentColor = MaterialTheme.colorScheme.onSurface,
    )
    val shape = RoundedCornerShape(20.dp)
    // The caller's modifier comes first, then full width and a 10dp bottom gap that spaces stacked
    // cards.
    val base = modifier.fillMaxWidth().padding(bottom = 10.dp)
    // The Card overload that takes onClick is used only when a handler is given. Otherwise the
    // card gets no click handler at all.
    if (onClick != null) {
        Card(onClick = onClick, modifier = base, shape = shape, colors = cardColors, content = content)
    } else {
        Card(modifier = base, shape = shape, colors = cardColors, content = content)
    }
}

@Composable
fun SettingsIconBox(icon: ImageVector) {
    val primary = MaterialTheme.colorScheme.primary
    // A 42dp rounded box filled with primary at 12% alpha sits behind an icon tinted full primary.
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // The content description is null, so screen readers skip the icon.
        Icon(icon, contentDescription = null, tint = primary)
    }
}

@Composable
fun CountBadge(count: Int) {
    // The visible text is just the number, but screen readers get a description with a prefix. For
    // example, count 3 shows "3" and is announced as "Новых: 3".
    Badge(
        modifier = Modifier.semantics { contentDescription = "Новых: $count" },
    ) { Text("$count") }
}

@Composable
fun SettingsTile(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    badge: Int = 0,
    leading: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null,
) {
    // The muted color is resolved against the card color because the subtitle is drawn on the
    // card.
    val muted = mutedTextOn(settingsCardColor())
    SettingsCard(onClick = onClick) {
        // Явный тип, чтобы лямбда после `?:` выводилась как composable.
        val leadingSlot: @Composable () -> Unit = leading ?: { SettingsIconBox(icon) }
        // An explicit supporting slot wins. Otherwise a non-null subtitle becomes a muted Text. If
        // both are null, the slot is null and ListItem receives no supporting content.
        val supportingSlot: (@Composable () -> Unit)? = supporting
            ?: subtitle?.let { text ->
                { Text(text, color = muted) }
            }
        // The transparent container lets the card color show through the list item.
        ListItem(
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            leadingContent = leadingSlot,
            headlineContent = { Text(title, fontWeight = FontWeight.SemiBold) },
            supportingContent = supportingSlot,
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only positive counts show a badge and its 8dp spacer. For example, badge = 5
                    // gives badge, gap and chevron, while 0 gives only the chevron.
                    if (badge > 0) {
                        CountBadge(badge)
                        Spacer(Modifier.width(8.dp))
                    }
                    Icon(
                        XionIcons.chevronRight,
                        null,
                        Modifier.size(20.dp),
                    )
                }
            },
        )
    }
}

/**
 * Иконка-кнопка с всплывающей подсказкой и понятным именем для TalkBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TooltipIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color? = null,
) {
    // The tooltip is placed below the button. The same label is used as the tooltip text and as
    // the icon's content description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        IconButton(onClick = onClick, enabled = enabled) {
            // When tint is null, the Icon call omits it and uses that component's default tint.
            if (tint != null) {
                Icon(icon, contentDescription = label, tint = tint)
            } else {
                Icon(icon, contentDescription = label)
            }
        }
    }
}

@Composable
fun BackButton(onBack: () -> Unit) {
    TooltipIconButton(
        icon = XionIcons.arrowBack,
        label = "Назад",
        onClick = onBack,
    )
}

/**
 * Переход на экран по типобезопасному маршруту. Нет маршрута в графе — логируем
 * и возвращаем false вместо падения.
 */
fun NavHostController.open(route: Any, singleTop: Boolean = true): Boolean =
    try {
        // When singleTop is true, navigating to the destination already on top of the back stack
        // does not push a second copy.
        navigate(route) { launchSingleTop = singleTop }
        true
    } catch (e: IllegalArgumentException) {
        // Only the simple class name of the route is logged, which is null for anonymous classes.
        // The exception is attached to the warning.
        Log.w("XionSettings", "экран не найден в графе: ${route::class.simpleName}", e)
        false
    }

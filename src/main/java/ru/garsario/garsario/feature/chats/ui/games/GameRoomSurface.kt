/*
 * Gives each chat game a themed backdrop: `roomColors` picks a five-colour palette by game kind,
 * `GameRoomSurface` turns it into a dark Material colour scheme and stacks a floor colour,
 * gradients and an optional texture behind the caller's content. `gameRoomBackground` uses the
 * same mapping, so anything painted with its colour matches the surface floor. `GameRoomHeader`
 * reads `MaterialTheme.colorScheme`, so it takes the room colours only when placed inside
 * `GameRoomSurface`.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Palette for Gomoku, and also for a null kind.
 */
private val notebook = RoomColors(
    Color(0xFF111D33),
    Color(0xFF334B70),
    Color(0xFF1D304D),
    Color(0xFFB8D8FF),
    Color(0xFFF0F5FF),
)

/**
 * Shared by both backgammon variants.
 */
private val walnut = RoomColors(
    Color(0xFF221710),
    Color(0xFF63472F),
    Color(0xFF39291E),
    Color(0xFFFFD398),
    Color(0xFFFFF2DE),
)

private val mahogany = RoomColors(
    Color(0xFF2A1613),
    Color(0xFF60362F),
    Color(0xFF432720),
    Color(0xFFE8BC93),
    Color(0xFFFFF0E1),
)

private val spruce = RoomColors(
    Color(0xFF122924),
    Color(0xFF325D49),
    Color(0xFF1B3E32),
    Color(0xFFD2EBDD),
    Color(0xFFF1FBF2),
)

/**
 * The `when` has no `else`, so every `ChatGameKind` must be listed here or the file stops
 * compiling. A null kind falls back to the Gomoku palette, so the surface still has colours before
 * a game is chosen.
 */
private fun roomColors(kind: ChatGameKind?): RoomColors = when (kind) {
    ChatGameKind.Gomoku -> notebook
    ChatGameKind.Backgammon, ChatGameKind.ShortBackgammon -> walnut
    ChatGameKind.Chess -> mahogany
    ChatGameKind.RussianCheckers -> spruce
    null -> notebook
}

/**
 * Returns only the floor colour, which is the same colour `GameRoomSurface` paints as its bottom
 * layer.
 */
fun gameRoomBackground(kind: ChatGameKind?): Color = roomColors(kind).floor

@Composable
fun GameRoomSurface(
    kind: ChatGameKind?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = roomColors(kind)
    // The scheme is keyed on the palette instance. Switching between `Backgammon` and
    // `ShortBackgammon` returns the same palette, so the scheme is not rebuilt. Every surface
    // container maps to `panel`; muted text is `text` at 78% alpha, and outlines are `accent` at
    // 56% and 24% alpha.
    val scheme = remember(colors) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.floor,
            primaryContainer = colors.panel,
            onPrimaryContainer = colors.text,
            secondaryContainer = colors.light,
            onSecondaryContainer = colors.text,
            background = colors.floor,
            onBackground = colors.text,
            surface = colors.floor,
            onSurface = colors.text,
            surfaceVariant = colors.panel,
            onSurfaceVariant = colors.text.copy(alpha = 0.78f),
            outline = colors.accent.copy(alpha = 0.56f),
            outlineVariant = colors.accent.copy(alpha = 0.24f),
            surfaceContainer = colors.panel,
            surfaceContainerHigh = colors.panel,
            surfaceContainerHighest = colors.panel,
            surfaceContainerLow = colors.panel,
        )
    }
    // The theme wraps the whole stack, so the content lambda and any `GameRoomHeader` inside it
    // read these colours.
    MaterialTheme(colorScheme = scheme) {
        // Layers draw bottom to top: floor, a light-to-floor gradient, the texture, a darkening
        // gradient, then the content. `matchParentSize` lets the decorative layers follow the
        // content's size without changing it.
        Box(
            modifier = modifier.background(colors.floor),
        ) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Brush.verticalGradient(listOf(colors.light, colors.floor))),
            )
            // The texture is drawn only when the kind is non-null and has one. Gomoku uses 0.15
            // alpha and every other kind uses 0.27.
            kind?.texture?.let { texture ->
                Image(
                    painter = painterResource(texture),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                    alpha = if (kind == ChatGameKind.Gomoku) 0.15f else 0.27f,
                )
            }
            // Darkens the texture towards the bottom so content stays readable
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0f to colors.floor.copy(alpha = 0.18f),
                            0.48f to colors.floor.copy(alpha = 0.15f),
                            1f to colors.floor,
                        ),
                    ),
            )
            // Makes `Text` and `Icon` in the content default to the palette's text colour.
            CompositionLocalProvider(LocalContentColor provides colors.text) {
                content()
            }
        }
    }
}

/**
 * Draws a single row: an optional back button, a one-line title and a close button, with a 1 dp
 * divider below. A null `onBack` removes the back button entirely, while `backEnabled` only
 * disables it.
 */
@Composable
fun GameRoomHeader(
    title: String,
    onBack: (() -> Unit)?,
    onClose: () -> Unit,
    backEnabled: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                IconButton(onClick = onBack, enabled = backEnabled) {
                    Icon(
                        imageVector = XionIcons.arrowBack,
                        contentDescription = "К списку игр",
                        tint = scheme.primary,
                    )
                }
            }
            // `weight(1f)` gives the title all the remaining width, which keeps the close button
            // at the trailing edge. Long titles are cut with an ellipsis.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = scheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.headlineSmall,
            )
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = XionIcons.close,
                    contentDescription = "Закрыть игры",
                    tint = scheme.onSurface,
                )
            }
        }
        // Inside `GameRoomSurface`, `outlineVariant` is the accent colour at 24% alpha. The 10 dp
        // bottom padding separates the divider from the content below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .height(1.dp)
                .background(scheme.outlineVariant),
        )
    }
}

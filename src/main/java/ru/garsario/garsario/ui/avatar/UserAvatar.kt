/*
 * Draws a circular user avatar in Compose: a tinted circle holding initials or a fallback icon,
 * with a remote photo layered on top when a media address resolves, and badge decoration drawn
 * outside the circle's clip. The composable remembers both the image request and the colour pair
 * from resolveAvatarColors121, so recomposition rebuilds them only when their inputs change. The
 * colours come from explicit arguments first, then palette values, then per-user stable colours,
 * then chat accents. The short overload delegates with the whole name as the first name.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.core.theme.chatAccents
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.UiMotion

/**
 * Круглый аватар пользователя: фото по [url] поверх инициалов или запасной иконки
 * [fallbackIcon]. Адрес картинки разрешается через [AppConfig.mediaUrl].
 */
@Composable
fun UserAvatar(
    url: String?,
    firstName: String?,
    lastName: String?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    fallbackIcon: ImageVector? = null,
    background: Color? = null,
    foregroundOverride: Color? = null,
    // ID пользователя — для стабильных цветов дефолтного аватара и бейджей.
    userId: String? = null,
    // Можно ли показывать бейджи (онлайн/история) для этого аватара.
    badgesEligible: Boolean = true,
) {
    // The resolved model is both the request data and the switch that decides whether AsyncImage
    // is composed at all; when it is null, only the placeholder shows.
    val model = AppConfig.mediaUrl(url)
    val context = LocalContext.current
    val motionEnabled = LocalUiMotionEnabled.current
    // Keyed on model, context and the motion flag, so a recomposition does not create a new
    // request. The crossfade length comes from UiMotion.duration, based on 200 and on whether
    // motion is enabled.
    val request = remember(model, context, motionEnabled) {
        ImageRequest.Builder(context)
            .data(model)
            .crossfade(UiMotion.duration(motionEnabled, 200))
            .build()
    }
    val palette = LocalAppPalette.current
    // The keys mirror every input of resolveAvatarColors121. A new colour input added there must
    // also be added here, or stale colours would stay remembered.
    val (avatarBg, avatarFg) = remember(fallbackIcon, userId, palette, background, foregroundOverride) {
        resolveAvatarColors121(userId, fallbackIcon, palette, background, foregroundOverride)
    }
    // The returned modifier goes on the outer box, and the badge state sets the inner padding and
    // the decoration drawn below.
    val (badge, badgeModifier) = rememberAvatarBadge(userId, badgesEligible)

    // Clearing semantics with an empty block hides the avatar and its children from accessibility
    // services.
    Box(
        modifier = modifier
            .size(size)
            .then(badgeModifier)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // Padding shrinks the coloured circle to leave room for the badge ring: 4dp for a story
        // mark, 2dp for online only, otherwise none. For example, a 44dp avatar with a story mark
        // draws a 36dp circle.
        Box(
            modifier = Modifier
                .size(size)
                .padding(
                    if (badge.stories != AvatarStoryMark.None) 4.dp else if (badge.online) 2.dp else 0.dp,
                )
                .clip(CircleShape)
                .background(avatarBg)
                .clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            // Заглушка (иконка или инициалы) рисуется всегда; фото, если есть, ложится поверх
            // с `ContentScale.Crop`.
            if (fallbackIcon != null) {
                Icon(
                    fallbackIcon,
                    contentDescription = null,
                    modifier = Modifier.size(size / 2),
                    tint = avatarFg,
                )
            } else {
                // Font size is 35% of the avatar size, converted to sp through the current
                // density: a 40dp avatar gives 14dp of text.
                Text(
                    text = avatarInitials(firstName, lastName),
                    color = avatarFg,
                    fontSize = with(LocalDensity.current) { (size * 0.35f).toSp() },
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            if (model != null) {
                // matchParentSize makes the photo fill the clipped circle and cover the
                // placeholder.
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
        }

        // Онлайн/история поверх круга (не клипуется им).
        AvatarBadgeDecoration(badge, Modifier.matchParentSize())
    }
}

/**
 * With lastName null, the initials are only the first character of name, so "Anna" gives "A".
 */
@Composable
fun UserAvatar(
    url: String?,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    userId: String? = null, // стабильные дефолтные цвета
    // См. полный UserAvatar.
    badgesEligible: Boolean = true,
) = UserAvatar(url, firstName = name, lastName = null, modifier = modifier, size = size, userId = userId, badgesEligible = badgesEligible)

/**
 * Цвета аватара для палитры: пара (фон, передний план).
 */
fun resolveAvatarColors121(
    userId: String?,
    fallbackIcon: ImageVector?,
    palette: ru.garsario.garsario.core.theme.AppPalette,
    background: Color? = null,
    foregroundOverride: Color? = null,
): Pair<Color, Color> {
    val accents = palette.chatAccents()
    val effectiveBackground = background ?: palette.avatarBackground
    // Стабильные цвета по userId — только для инициалов без заданного фона.
    val defaults = if (effectiveBackground == null && fallbackIcon == null) StableAvatarColorPolicy121.forUserId(userId) else null
    // The stable RGB values are OR-ed with 0xFF000000 to force full opacity. They are only
    // consulted when no explicit or palette background exists and no icon is shown.
    val bg = effectiveBackground
        ?: defaults?.backgroundRgb?.let { Color(it.toLong() or 0xFF000000L) }
        ?: accents.avatar
    // Priority order: the explicit override, then the palette foreground, then the stable per-user
    // foreground, and finally an accent-based colour.
    val fg = foregroundOverride
        ?: palette.avatarForeground
        ?: defaults?.foregroundRgb?.let { Color(it.toLong() or 0xFF000000L) }
        // При заданном фоне подбирается читаемый на нём цвет.
        ?: if (effectiveBackground == null) accents.onAvatar else readableOn(bg, accents.onAvatar)
    return bg to fg
}

/**
 * Takes one UTF-16 unit from each non-empty name, with the last name first: firstName "Ivan" and
 * lastName "Petrov" give "PI". When both are null or empty, the result is "?".
 */
internal fun avatarInitials(firstName: String?, lastName: String?): String {
    val f = firstName?.takeIf { it.isNotEmpty() }?.substring(0, 1) ?: ""
    val l = lastName?.takeIf { it.isNotEmpty() }?.substring(0, 1) ?: ""
    return (l + f).uppercase().ifEmpty { "?" }
}

/**
 * Returns the override when one is given; otherwise primary at 15% alpha.
 */
internal fun avatarBackground(primary: Color, override: Color?): Color =
    override ?: primary.copy(alpha = 0.15f)

/**
 * The light and dark previews render the same sample row under the default palettes.
 */
@Preview(showBackground = true, name = "Avatars / light")
@Composable
private fun UserAvatarPreviewLight() {
    XionTheme(AppPalette.lightDefault) {
        AvatarSamples()
    }
}

@Preview(showBackground = true, name = "Avatars / dark")
@Composable
private fun UserAvatarPreviewDark() {
    XionTheme(AppPalette.darkDefault) {
        AvatarSamples()
    }
}

/**
 * The first sample exercises initials with stable per-user colours.
 */
@Composable
private fun AvatarSamples() {
    // userId → детерминированный дефолтный цвет и зелёная точка онлайна (как в списке чатов).
    Surface {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(url = null, firstName = "Вера", lastName = "Лисина", userId = "100001", size = 44.dp)
            // Because fallbackIcon is set, the stable per-user colours are skipped and the given
            // initials are never drawn.
            UserAvatar(
                url = null,
                firstName = "В",
                lastName = "Л",
                userId = "100002",
                size = 44.dp,
                fallbackIcon = Icons.Filled.People,
            )
        }
    }
}

/*
 * Renders a compact, clickable family-tree card for one person, together with the helpers that
 * feed it. genderAccent picks a tint from the gender string, and lifeYears builds an optional
 * caption of life years. PersonNode combines both with theme colors into a bordered Surface that
 * holds an avatar, two single-line name rows, the years row and a badge. The scale argument
 * enlarges only the avatar and the badge, while paddings, spacing and text sizes stay fixed.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.accessibleTone
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface

/** Акцентный цвет узла по полу. */
private val MaleAccent = Color(0xFF9FC1E8)
private val FemaleAccent = Color(0xFFF2B6CE)

/**
 * Only the exact lowercase strings "male" and "female" match. Any other value, including an empty
 * or differently cased one, falls back to the primary color the caller passes in.
 */
fun genderAccent(gender: String, primary: Color): Color = when (gender) {
    "male" -> MaleAccent
    "female" -> FemaleAccent
    else -> primary
}

/** Годы жизни для подписи под именем; null, если нет ни даты рождения, ни отметки о смерти. */
fun lifeYears(person: TreePerson): String? {
    val born = person.birthDate
    // A person with no birth date who is marked deceased still gets a caption, and the formatter
    // receives a null birth year. A living person without a birth date gets no caption at all.
    if (born == null && !person.isDeceased) return null
    // The death year is read from deathDate alone, so it can be null even when isDeceased is true.
    return RuFormats.treeLifeYears(born?.year, person.deathDate?.year)
}

/**
 * Компактная карточка узла древа: аватар, фамилия, имя и годы жизни.
 * [scale] масштабирует размеры аватара и бейджа.
 */
@Composable
fun PersonNode(
    person: TreePerson,
    scale: Float,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val palette = LocalAppPalette.current
    // The card color is used both for the Surface fill and as the contrast reference for the
    // avatar initials, so changing it affects both.
    val cardBg = palette.card
    // This one accent tints the border at 60% alpha and the avatar background at 25%, and it is
    // the base for the initials tone.
    val accent = genderAccent(person.gender, scheme.primary)
    val years = lifeYears(person)
    Surface(
        onClick = onTap,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = cardBg,
        shadowElevation = 2.dp,
        border = BorderStroke(1.5.dp, accent.copy(alpha = 0.6f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Слева: аватар.
            NodeAvatar(person, accent, cardBg, size = 36.dp * scale)
            // The gap is not multiplied by scale, so it stays 8dp at every zoom level.
            Spacer(Modifier.width(8.dp))
            // В центре: фамилия и имя в две строки + годы.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The surname comes first and in bold; each name row is capped at one line with an
                // ellipsis so that long names cannot make the card taller.
                Text(
                    person.lastName,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    person.firstName,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When lifeYears returns null, this row is skipped and the card shows only the two
                // name rows.
                years?.let { years ->
                    Text(
                        years,
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            // Справа: бейдж «в приложении».
            if (person.userId != null) {
                // The badge appears only when the person has a non-null userId, which is the same
                // value passed to the avatar.
                Icon(
                    XionIcons.Verified,
                    contentDescription = "Есть в приложении",
                    modifier = Modifier.size(14.dp * scale),
                    tint = scheme.primary.copy(alpha = 0.7f),
                )
            }
        }
    }
}

/**
 * Аватар узла: фото или инициалы на фоне, тонированном цветом [accent];
 * цвет инициалов подбирается читаемым на фоне [cardBg].
 */
@Composable
private fun NodeAvatar(
    person: TreePerson,
    accent: Color,
    cardBg: Color,
    size: Dp,
) {
    // The avatar background is the accent at 25% alpha.
    UserAvatar(
        url = person.avatarUrl,
        firstName = person.firstName,
        lastName = person.lastName,
        size = size,
        background = accent.copy(alpha = 0.25f),
        foregroundOverride = accessibleTone(accent, cardBg),
        userId = person.userId,
    )
}

/*
 * Draws one family-tree person as a Compose card whose content shrinks as the detail number grows.
 * A detail of 3 or more returns early with only an avatar box and the initial drawn over it. Lower
 * values draw a tinted rounded row: an avatar with an optional birth year under it, and name lines
 * beside it. Colors come from KinColors by gender. Scale is used here only to compute the
 * scale-independent border width.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.tree.family.KinLayout
import ru.garsario.garsario.feature.tree.family.KinPerson

/**
 * Карточка человека в дереве. Уровень детализации ([detail]): 3 и выше — только аватар с крупным инициалом,
 * 2 — аватар и первая строка имени, 1 и ниже — все строки имени и год рождения (если его разрешено показывать).
 * Аватар есть на всех уровнях.
 */
@Composable
fun KinCard(
    node: KinPerson,
    detail: Int,
    scale: Double,
    ego: Boolean,
    account: Boolean,
    modifier: Modifier = Modifier,
) {
    // Sizes given in dp are converted to sp or px through density, so the text follows dp and does
    // not grow with the system font scale.
    val density = LocalDensity.current
    // Ширина рамки, не зависящая от масштаба.
    val bw = KinLayout.nonScalingWidth(scale).toFloat().dp

    // detail>=3: только аватар с крупным инициалом поверх него.
    if (detail >= 3) {
        val gender: String = node.gender
        val avatarUrl: String? = node.avatarUrl
        val matchedUserId: String? = node.matchedUserId
        val initial = node.initial
        // For an account, the border is drawn first, and padding(bw) then insets the content by
        // the border width. The 9.dp clip is one unit tighter than the 10.dp border shape.
        Box(
            modifier = (if (account) modifier.border(bw, KinColors.account, RoundedCornerShape(10.dp)).padding(bw) else modifier)
                .clip(RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // This avatar is 46.dp, larger than the 34.dp avatar used at lower detail levels.
            KinAvatar(gender = gender, avatarUrl = avatarUrl, size = 46.dp, userId = matchedUserId)
            // The initial is centered in white over the avatar, with a translucent black shadow
            // offset 1dp down and blurred 3dp.
            Text(
                text = initial,
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = Color.White,
                    fontSize = with(density) { 18.dp.toSp() },
                    fontWeight = FontWeight.ExtraBold,
                    shadow = Shadow(color = Color(0x8A000000), offset = Offset(0f, with(density) { 1.dp.toPx() }), blurRadius = with(density) { 3.dp.toPx() }),
                ),
            )
        }
        // The early return keeps everything below for detail 1 and 2 only.
        return
    }

    val nameLines = node.treeNameLines
    // With two name lines, detail 2 shows only the first one; detail 1 or lower shows both.
    val shownLines = if (detail >= 2) nameLines.take(1) else nameLines

    val birthYear = node.birthYear
    // The year needs all three conditions: low detail, the per-person flag, and a non-null year.
    val showYear = detail <= 1 && node.showBirthYearInTree && birthYear != null

    val textColor = KinColors.name(node.gender)
    val nameStyle = TextStyle(
        color = textColor,
        fontSize = with(density) { 12.dp.toSp() },
        fontWeight = FontWeight.Bold,
        lineHeight = 1.18.em,
    )
    // Account wins over ego, so a node that is both gets the account color. All other nodes get
    // the gender border at 55% alpha.
    val borderColor = when {
        account -> KinColors.account
        ego -> KinColors.border(node.gender)
        else -> KinColors.border(node.gender).copy(alpha = 0.55f)
    }
    // An account uses the scale-independent width bw, ego uses 2.dp, and everyone else uses 1.dp.
    val stroke = if (account) bw else if (ego) 2.dp else 1.dp
    val shape = RoundedCornerShape(12.dp)

    // The shadow, background and border share one 12.dp shape, and the padding is applied inside
    // the border.
    Row(
        modifier = modifier
            .shadow(elevation = 1.dp, shape = shape)
            .background(KinColors.fill(node.gender).copy(alpha = 0.9f), shape)
            .border(stroke, borderColor, shape)
            .padding(start = 7.dp, top = 6.dp, end = 9.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            KinAvatar(gender = node.gender, avatarUrl = node.avatarUrl, size = 34.dp, userId = node.matchedUserId)
            if (showYear) {
                // The year uses the name color at 70% alpha and is limited to one line.
                Text(
                    text = RuFormats.treeLifeYears(birthYear, null),
                    modifier = Modifier.padding(top = 3.dp),
                    style = TextStyle(color = textColor.copy(alpha = 0.7f), fontSize = with(density) { 10.5.dp.toSp() }, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
        }

        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the names whatever width is left after the avatar column and the 8.dp
        // spacer, so long lines are cut with an ellipsis.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
            val lines = shownLines
            // An empty name list shows a dash, so the column still has content.
            if (lines.isEmpty()) {
                Text(text = "—", style = nameStyle)
            } else {
                lines.forEach { line ->
                    Text(text = line, style = nameStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

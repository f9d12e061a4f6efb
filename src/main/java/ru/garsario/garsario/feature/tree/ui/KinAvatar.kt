package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.ui.avatar.AvatarBadgeDecoration
import ru.garsario.garsario.ui.avatar.rememberAvatarBadge

/**
 * Аватарка родственника: силуэт по полу до загрузки/без фото, иначе фото (Coil,
 * *zoomHeadroom* — запас разрешения под зум). Форма — кружок или скруглённый квадрат.
 */
@Composable
fun KinAvatar(
    gender: String,
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    square: Boolean = false,
    zoomHeadroom: Float = 1f,
    /**
     * Идентификатор участника, по которому подбирается значок аватарки.
     */
    userId: String? = null,
) {
    // Скруглённый квадрат или круг.
    val shape = if (square) RoundedCornerShape(size * 0.18f) else CircleShape
    // A null result selects the silhouette branch below, and no request is built.
    val photo = AppConfig.mediaUrl(avatarUrl)
    // Силуэт по полу, пока фото нет или оно грузится; запомнен, чтобы не строить
    // painter на каждой перерисовке.
    val fallback = remember(gender, square) { KinSilhouettePainter(gender, square) }
    // Значок участника и модификатор его декора.
    val (ring, liveDecor) = rememberAvatarBadge(userId, true)

    // The badge modifier goes on the outer box so its decoration is sized to the avatar, not to
    // the clipped photo.
    Box(modifier.size(size).then(liveDecor)) {
        // Clears semantics so that screen readers skip the avatar, in line with the null content
        // descriptions.
        val core = Modifier.size(size).clip(shape).clearAndSetSemantics {}
        if (photo == null) {
            Image(
                painter = fallback,
                contentDescription = null,
                modifier = core,
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // Декод под размер аватарки с запасом под зум.
            val ctx = LocalContext.current
            val density = LocalDensity.current
            // This is the decode size in pixels. For example, 48dp at density 2.0 with headroom
            // 1.5 gives 96 × 1.5 = 144 px. The floor of 1 keeps the size positive when size or
            // headroom is zero.
            val px = with(density) { (size.toPx() * zoomHeadroom).toInt().coerceAtLeast(1) }
            // The request is rebuilt only when the URL or decode size changes. The context is not
            // a key.
            val model = remember(photo, px) {
                ImageRequest.Builder(ctx).data(photo).size(px, px).build()
            }
            // Форма и семантика — на обёртке, фото внутри обрезается по ней.
            Box(modifier = core) {
                // Crop fills the square before the outer clip applies the shape.
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    modifier = Modifier.size(size),
                    // До загрузки и при ошибке — силуэт.
                    placeholder = fallback,
                    error = fallback,
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Значок поверх фото.
        AvatarBadgeDecoration(ring, Modifier.matchParentSize())
    }
}

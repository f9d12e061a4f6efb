package ru.garsario.garsario.ui.heritage

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.isSupported
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.size.Precision
import coil3.size.Scale
import ru.garsario.garsario.core.config.AppConfig

/**
 * Фон-«память»: выцветшее фото, окрашенное под палитру и убранное **под**
 * сами данные. [content] рисуется поверх со scrim-ом.
 *
 *  - [blur] применяется только на API 31+; ниже «мягкость» даётся уменьшенным
 *    декодом фото в [softDecodePx];
 *  - если [imageUrl] не даёт адреса, рисуется только [content].
 */
@Composable
fun HeritageBackground(
    imageUrl: String?,
    modifier: Modifier = Modifier,
    opacity: Float = 0.16f,
    strongScrim: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val url = AppConfig.mediaUrl(imageUrl)
    Box(modifier = modifier) {
        if (url != null) {
            // Фото коллекции, выцветшее и окрашенное под палитру, тихо под данными.
            HeritageLayer(
                url = url,
                opacity = opacity,
                strongScrim = strongScrim,
                modifier = Modifier.matchParentSize(),
            )
        }
        // Called after the layer so content draws on top of the photo.
        content()
    }
}

/**
 * фото → saturation/tint под primary → выцвести alpha → blur (API 31+) →
 * scrim-градиент поверх.
 */
@Composable
private fun HeritageLayer(
    url: String,
    opacity: Float,
    strongScrim: Boolean,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val hasBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // Без Modifier.blur (API < 31) декодируем фото примерно в 1/3 экрана,
    // Coil растягивает его — получается размытие без рантайм-блюра.
    // На API 31+ фото берём как есть.
    val softFallback = !hasBlur
    // Screen sizes are keys so rotation rebuilds the request with new decode sizes. softFallback
    // is not a key because the API level never changes at runtime.
    val request = remember(url, configuration.screenWidthDp, configuration.screenHeightDp) {
        ImageRequest.Builder(context)
            .data(url)
            .apply {
                if (softFallback) {
                    size(
                        width = softDecodePx(configuration.screenWidthDp),
                        height = softDecodePx(configuration.screenHeightDp),
                    )
                    scale(Scale.FILL)
                    // EXACT makes Coil decode to the requested small size instead of a larger one,
                    // so the stretch-up blur actually happens.
                    precision(Precision.EXACT)
                }
            }
            .build()
    }

    // Окраска фото под primary через Compose ColorFilter.
    val colorFilter = remember(scheme.primary) {
        heritageColorFilter(primary = scheme.primary)
    }

    // Фон декоративный — убираем его из семантики.
    Box(modifier.clearAndSetSemantics { }) {
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .alpha(opacity)
                .then(
                    if (hasBlur) {
                        // Rectangle keeps the blur inside the image bounds instead of fading the
                        // edges.
                        Modifier.blur(
                            radius = blurRadiusForSigma(HERITAGE_BLUR_SIGMA_DP, density.density),
                            edgeTreatment = BlurredEdgeTreatment.Rectangle,
                        )
                    } else {
                        Modifier
                    },
                ),
            contentScale = ContentScale.Crop,
            colorFilter = colorFilter,
        )
        // Declared after the image, so the scrim draws over it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            // лёгкая вуаль сверху, плотнее к низу,
                            // чтобы данные поверх фото читались.
                            scheme.surface.copy(alpha = 0.30f),
                            scheme.surface.copy(alpha = if (strongScrim) 0.62f else 0.45f),
                        ),
                    ),
                ),
        )
    }
}

private const val TYPICAL_PHOTO_CHROMA = 0.35f

/**
 * Почти монохром с оттенком primary через [BlendMode.Saturation]; где этот
 * режим не поддерживается — ColorMatrix с насыщенностью из [legacySaturation].
 */
internal fun heritageColorFilter(
    primary: Color,
): ColorFilter = if (BlendMode.Saturation.isSupported()) {
    // Alpha 0.18 is the same weight legacySaturation uses, so both paths aim at similar strength.
    ColorFilter.tint(primary.copy(alpha = 0.18f), BlendMode.Saturation)
} else {
    val matrix = ColorMatrix()
    matrix.setToSaturation(legacySaturation(primary))
    ColorFilter.colorMatrix(matrix)
}

/** Насыщенность для ColorMatrix-пути по хроме primary относительно типичной хромы фото. */
internal fun legacySaturation(primary: Color): Float {
    val chroma = maxOf(primary.red, maxOf(primary.green, primary.blue)) -
        minOf(primary.red, minOf(primary.green, primary.blue))
    // Saturation is 1 when the primary's chroma equals TYPICAL_PHOTO_CHROMA. Grey primary (chroma
    // 0) gives 1 − 0.18 = 0.82. Pure red (chroma 1) gives 1 + 1.857·0.18 ≈ 1.33, so values above 1
    // boost color.
    return 1f - (1f - chroma / TYPICAL_PHOTO_CHROMA) * 0.18f
}

/**
 * Переводит сигму размытия (dp) в радиус для [Modifier.blur] (dp) при данной
 * плотности экрана.
 */
internal fun blurRadiusForSigma(sigmaDp: Float, density: Float): Dp {
    val scaledSigmaPx = sigmaDp * density
    // The 0.5 px is subtracted before inverting. Sigma 1.5 dp at density 2 is 3 px, then 2.5 px,
    // radius ≈ 4.33 px, which is about 2.17 dp.
    val desiredDownSigmaPx = scaledSigmaPx - 0.5f
    // σ ≈ 0.57735·радиус; обратное для желаемой сигмы.
    return Dp((desiredDownSigmaPx / 0.57735f).coerceAtLeast(0f) / density)
}

/** Сигма размытия фона, dp. */
internal const val HERITAGE_BLUR_SIGMA_DP = 1.5f

/** Во сколько раз уменьшается декод фото там, где нет [Modifier.blur]. */
internal const val SOFT_DECODE_STEP_DP = 3

/**
 * The floor of 1 keeps the decode size non-zero for sides under 3 dp. A 411 dp side decodes to 137
 * px.
 */
internal fun softDecodePx(screenSideDp: Int): Int = maxOf(1, screenSideDp / SOFT_DECODE_STEP_DP)

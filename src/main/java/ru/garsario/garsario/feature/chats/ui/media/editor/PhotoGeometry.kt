package ru.garsario.garsario.feature.chats.ui.media.editor

import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Геометрия редактора: общая для preview (через [StageFit]),
 * итогового рендера и обратных координат.
 *
 * Соглашения:
 * - нормализованные координаты `0..1`;
 * - поворот задаётся числом четвертей оборота.
 */
object PhotoGeometry {

    /** Количество четвертей оборота в диапазоне 0..3 из произвольного значения. */
    fun turns(q: Int): Int = ((q % 4) + 4) % 4

    /** Размеры после поворота на 90°/270° меняются местами. */
    fun rotatedSize(w: Int, h: Int, quarterTurns: Int): Pair<Int, Int> =
        if (turns(quarterTurns) % 2 == 1) h to w else w to h

    // ---- нормализованные точки ----

    /** Поворот точки на [quarterTurns] четвертей по часовой стрелке (на экране ось Y вниз). */
    fun sourceToRotated(p: NPoint, quarterTurns: Int): NPoint = when (turns(quarterTurns)) {
        // Clockwise with Y pointing down, so the top-left corner (0,0) moves to the top-right
        // corner (1,0).
        1 -> NPoint(1f - p.y, p.x)
        2 -> NPoint(1f - p.x, 1f - p.y)
        3 -> NPoint(p.y, 1f - p.x)
        else -> p
    }

    /** Точное обратное преобразование rotatedToSource(sourceToRotated(p)) == p. */
    fun rotatedToSource(p: NPoint, quarterTurns: Int): NPoint = when (turns(quarterTurns)) {
        // Each case undoes the matching case in sourceToRotated: for q=1, (x,y) becomes (1-y,x)
        // and is mapped back to (x,y).
        1 -> NPoint(p.y, 1f - p.x)
        2 -> NPoint(1f - p.x, 1f - p.y)
        3 -> NPoint(1f - p.y, p.x)
        else -> p
    }

    /** Координаты внутри `crop` → нормализованные координаты исходного кадра. */
    fun frameToSource(p: NPoint, g: EditGeometry): NPoint {
        // The crop is stored in rotated-frame coordinates, so the crop offset is applied first and
        // the rotation is undone second.
        val rotated = NPoint(
            x = g.crop.left + p.x * g.crop.width,
            y = g.crop.top + p.y * g.crop.height,
        )
        return rotatedToSource(rotated, g.quarterTurns)
    }

    /** Обратное отображение к [frameToSource]. */
    fun sourceToFrame(p: NPoint, g: EditGeometry): NPoint {
        val rotated = sourceToRotated(p, g.quarterTurns)
        // Assumes the crop has nonzero width and height, because both are divisors.
        return NPoint(
            x = (rotated.x - g.crop.left) / g.crop.width,
            y = (rotated.y - g.crop.top) / g.crop.height,
        )
    }

    /**
     * Maps the corners the same way as a one-quarter sourceToRotated. For example, the left half
     * (0,0,0.5,1) becomes the top half (0,0,1,0.5).
     */
    fun rotateCropCw(c: NRect): NRect =
        NRect(left = 1f - c.bottom, top = c.left, right = 1f - c.top, bottom = c.right)

    /**
     * Exact inverse of rotateCropCw: the top half (0,0,1,0.5) becomes the left half (0,0,0.5,1)
     * again.
     */
    fun rotateCropCcw(c: NRect): NRect =
        NRect(left = c.top, top = 1f - c.right, right = c.bottom, bottom = 1f - c.left)

    /** Поворот против часовой стрелки: q -> q+3. */
    fun rotateCcw(g: EditGeometry): EditGeometry = EditGeometry(
        quarterTurns = turns(g.quarterTurns + 3),
        crop = rotateCropCcw(g.crop),
    )

    // ---- геометрия в пикселях носителя ----

    /**
     * Обрезка в целых пикселях ПОВЁРНУТОГО кадра. Строго внутри границ носителя
     * и всегда ≥1 px.
     */
    fun cropPixels(w: Int, h: Int, g: EditGeometry): PxRect {
        // Pixel bounds are taken in the rotated frame, because the crop is normalized against that
        // frame.
        val (rw, rh) = rotatedSize(w, h, g.quarterTurns)
        // Left is capped at rw-1 so that the right range left+1..rw is never empty. A zero-sized
        // frame makes coerceIn throw.
        val left = (g.crop.left * rw).roundToInt().coerceIn(0, rw - 1)
        val top = (g.crop.top * rh).roundToInt().coerceIn(0, rh - 1)
        // A crop that rounds to zero width still yields 1 px. For example, with rw=1000 and crop
        // 0.2..0.6, the result is 200..600.
        val right = (g.crop.right * rw).roundToInt().coerceIn(left + 1, rw)
        val bottom = (g.crop.bottom * rh).roundToInt().coerceIn(top + 1, rh)
        return PxRect(left, top, right, bottom)
    }

    /**
     * Аффинная матрица 2x3 `[a, b, c, d, e, f]` (`x' = a*x + b*y + c`, `y' = d*x + e*y + f`)
     * для исходного кадра [w]x[h]: поворот, вычитание обрезки, масштаб [scale]
     * и сдвиг на [ox]/[oy].
     */
    fun affine(
        w: Int,
        h: Int,
        g: EditGeometry,
        scale: Float,
        ox: Float = 0f,
        oy: Float = 0f,
    ): FloatArray {
        // Maps source pixels into the rotated frame. For q=1, (x,y) goes to (h-y, x), which
        // matches sourceToRotated scaled by a width of h.
        val R = when (turns(g.quarterTurns)) {
            1 -> Six(0f, -1f, h.toFloat(), 1f, 0f, 0f)
            2 -> Six(-1f, 0f, w.toFloat(), 0f, -1f, h.toFloat())
            3 -> Six(0f, 1f, 0f, -1f, 0f, w.toFloat())
            else -> Six(1f, 0f, 0f, 0f, 1f, 0f)
        }
        // Cropping is subtracted in rotated pixels and then everything is scaled, so ox/oy are in
        // output units.
        val crop = cropPixels(w, h, g)
        return floatArrayOf(
            R.m00 * scale, R.m01 * scale, (R.m02 - crop.left) * scale + ox,
            R.m10 * scale, R.m11 * scale, (R.m12 - crop.top) * scale + oy,
        )
    }

    /** Обратная аффинная матрица 2x3. */
    fun invert(m: FloatArray): FloatArray {
        val a = Six(m[0], m[1], m[2], m[3], m[4], m[5])
        // For rotation plus uniform scale s, det equals s², so a zero scale or zoom is rejected.
        val det = a.m00 * a.m11 - a.m01 * a.m10
        require(kotlin.math.abs(det) > 1e-12f) { "вырожденное преобразование" }
        val i00 = a.m11 / det
        val i01 = -a.m01 / det
        val i10 = -a.m10 / det
        val i11 = a.m00 / det
        // The translation of the inverse is -A⁻¹·t.
        return floatArrayOf(
            i00, i01, -(i00 * a.m02 + i01 * a.m12),
            i10, i11, -(i10 * a.m02 + i11 * a.m12),
        )
    }

    fun map(m: FloatArray, x: Float, y: Float): Pair<Float, Float> =
        (m[0] * x + m[1] * y + m[2]) to (m[3] * x + m[4] * y + m[5])

    /** Целевой размер отрендеренного кадра после обрезки (≤maxSide). */
    fun outputSize(w: Int, h: Int, g: EditGeometry, quality: PhotoQuality): Pair<Int, Int> {
        // The crop is measured after rotation, so a 90° turn swaps the output width and height.
        val crop = cropPixels(w, h, g)
        return MediaRules.photoTargetSize(crop.width, crop.height, quality.maxSide)
    }

    // ---- обрезка: сценарий перетаскивания рамки ----

    /**
     * Сдвиг одной ручки рамки обрезки: прямоугольник не выходит за кадр и не
     * становится меньше [minSize]. [dx]/[dy] — сдвиг в нормализованных долях кадра.
     */
    fun dragCrop(
        r: NRect,
        handle: CropHandle,
        dx: Float,
        dy: Float,
        minSize: Float = 0.10f,
    ): NRect {
        if (handle == CropHandle.Move) {
            // Move clamps the shift, so the size stays the same and the rectangle stays inside the
            // frame. For example, with right=0.9, dx=0.3 becomes 0.1.
            val clampedDx = dx.coerceIn(-r.left, 1f - r.right)
            val clampedDy = dy.coerceIn(-r.top, 1f - r.bottom)
            return NRect(
                left = r.left + clampedDx,
                top = r.top + clampedDy,
                right = r.right + clampedDx,
                bottom = r.bottom + clampedDy,
            )
        }

        var left = r.left
        var top = r.top
        var right = r.right
        var bottom = r.bottom
        val moveLeft = handle == CropHandle.Left ||
            handle == CropHandle.TopLeft ||
            handle == CropHandle.BottomLeft
        val moveRight = handle == CropHandle.Right ||
            handle == CropHandle.TopRight ||
            handle == CropHandle.BottomRight
        val moveTop = handle == CropHandle.Top ||
            handle == CropHandle.TopLeft ||
            handle == CropHandle.TopRight
        val moveBottom = handle == CropHandle.Bottom ||
            handle == CropHandle.BottomLeft ||
            handle == CropHandle.BottomRight
        // Each handle moves at most one horizontal and one vertical edge. coerceIn throws if right
        // is below minSize, and the same applies to bottom.
        if (moveLeft) left = (left + dx).coerceIn(0f, right - minSize)
        if (moveRight) right = (right + dx).coerceIn(left + minSize, 1f)
        if (moveTop) top = (top + dy).coerceIn(0f, bottom - minSize)
        if (moveBottom) bottom = (bottom + dy).coerceIn(top + minSize, 1f)
        return NRect(left, top, right, bottom)
    }

    /**
     * Попадание точки в ручку/рамку. Приоритет у угловых ручек, затем у краёв,
     * затем у внутренней области ([CropHandle.Move]).
     */
    fun hitCropHandle(
        r: NRect,
        x: Float,
        y: Float,
        slopX: Float,
        slopY: Float,
    ): CropHandle? {
        val nearLeft = kotlin.math.abs(x - r.left) <= slopX
        val nearRight = kotlin.math.abs(x - r.right) <= slopX
        val nearTop = kotlin.math.abs(y - r.top) <= slopY
        val nearBottom = kotlin.math.abs(y - r.bottom) <= slopY
        // Edge hits extend by the slop beyond the corners. Move below uses the exact rectangle.
        val insideX = x >= r.left - slopX && x <= r.right + slopX
        val insideY = y >= r.top - slopY && y <= r.bottom + slopY
        return when {
            // On a rectangle narrower than the slop, left and top win the tie.
            nearLeft && nearTop -> CropHandle.TopLeft
            nearRight && nearTop -> CropHandle.TopRight
            nearLeft && nearBottom -> CropHandle.BottomLeft
            nearRight && nearBottom -> CropHandle.BottomRight
            nearLeft && insideY -> CropHandle.Left
            nearRight && insideY -> CropHandle.Right
            nearTop && insideX -> CropHandle.Top
            nearBottom && insideX -> CropHandle.Bottom
            x in r.left..r.right && y in r.top..r.bottom -> CropHandle.Move
            else -> null
        }
    }

    // ---- размещение обрезанного результата в поле сцены редактора ----

    /**
     * Вписывает обрезанный и повёрнутый кадр в сцену [viewW]x[viewH] (или заполняет
     * её при [cover]) с учётом [zoom] и сдвига [panX]/[panY]. Координаты стикеров
     * пересчитываются через [StageFit.toSource] / [StageFit.toView].
     */
    fun fit(
        w: Int,
        h: Int,
        g: EditGeometry,
        viewW: Float,
        viewH: Float,
        zoom: Float = 1f,
        panX: Float = 0f,
        panY: Float = 0f,
        cover: Boolean = false,
    ): StageFit {
        val crop = cropPixels(w, h, g)
        // The first scale contains the crop and the second covers the view. For example, view
        // 1000x500 and crop 2000x500 give 0.5 and 1.
        val fitScale = min(viewW / crop.width, viewH / crop.height)
        val fillScale = max(viewW / crop.width, viewH / crop.height)
        val baseScale = if (cover) fillScale else fitScale
        val baseLeft = (viewW - crop.width * baseScale) / 2f
        val baseTop = (viewH - crop.height * baseScale) / 2f
        val focusX = viewW / 2f
        val focusY = viewH / 2f
        // Zoom keeps the view centre fixed. Pan is added in view pixels after zoom. In the example
        // above with zoom 2: top = 250 + (125-250)·2 = 0.
        val left = focusX + (baseLeft - focusX) * zoom + panX
        val top = focusY + (baseTop - focusY) * zoom + panY
        val scale = baseScale * zoom
        val base = affine(w, h, g, scale, left, top)
        return StageFit(
            matrix = base,
            left = left,
            top = top,
            right = left + crop.width * scale,
            bottom = top + crop.height * scale,
            unit = minSide(w, h) * scale,
        )
    }

    /** Привести масштаб стикера в допустимый диапазон. */
    fun clampStickerSize(s: Float): Float = s.coerceIn(0.03f, 1.2f)

    /** Меньшая сторона исходного кадра, не меньше 1. */
    fun minSide(w: Int, h: Int): Int = max(1, min(w, h))

    private data class Six(
        val m00: Float,
        val m01: Float,
        val m02: Float,
        val m10: Float,
        val m11: Float,
        val m12: Float,
    )
}

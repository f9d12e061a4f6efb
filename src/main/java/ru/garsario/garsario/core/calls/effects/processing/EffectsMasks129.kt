package ru.garsario.garsario.core.calls.effects.processing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import ru.garsario.garsario.core.calls.effects.CallEffectKind132
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog129
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog132

/** Drawn face masks. The art is a placeholder: one solid shape per mask, over the forehead. */
class EffectsMasks129 {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun draw(canvas: Canvas, id: String, pose: FacePose129, timestampNs: Long) {
        if (id !in ids) return
        paint.color = 0xFF000000.toInt() or (id.hashCode() and 0xFFFFFF)
        canvas.save()
        canvas.rotate(pose.roll, pose.x, pose.y)
        val w = pose.width
        canvas.drawOval(RectF(pose.x - w * 0.4f, pose.y - w * 0.75f, pose.x + w * 0.4f, pose.y - w * 0.35f), paint)
        canvas.restore()
    }

    companion object {
        val ids: Set<String> = CallEffectsCatalog129.masks.map { it.id }.filter { it != "none" }
            .filter { CallEffectsCatalog132.byId[it]?.kind.let { kind -> kind == null || kind == CallEffectKind132.Overlay } }
            .toSet()
    }
}

package ru.garsario.garsario.core.calls.effects.processing

import kotlin.math.atan2
import kotlin.math.hypot

/** A face in frame pixels: centre at the eye line, face width [size], roll in degrees. */
data class FacePose129(
    val centerX: Float,
    val centerY: Float,
    val size: Float,
    val roll: Float,
    val trackingId: Int?,
) {
    val x: Float get() = centerX
    val y: Float get() = centerY
    val width: Float get() = size

    companion object {
        /** The face is about 2.5 eye distances wide; null when the eyes are implausibly close for [imageWidth]. */
        fun fromEyes(leftX: Float, leftY: Float, rightX: Float, rightY: Float, trackingId: Int?, imageWidth: Int): FacePose129? {
            val distance = hypot(rightX - leftX, rightY - leftY)
            if (!distance.isFinite() || distance < imageWidth * 0.01f) return null
            val roll = Math.toDegrees(atan2((rightY - leftY).toDouble(), (rightX - leftX).toDouble())).toFloat()
            return FacePose129((leftX + rightX) / 2f, (leftY + rightY) / 2f, distance * 2.5f, roll, trackingId)
        }
    }
}

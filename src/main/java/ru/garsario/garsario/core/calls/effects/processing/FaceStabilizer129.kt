package ru.garsario.garsario.core.calls.effects.processing

/** Smooths face poses per tracking id between frames, so masks do not jitter. */
class FaceStabilizer129 {
    private val last = HashMap<Int, Pair<FacePose129, Long>>()

    fun update(faces: List<FacePose129>, timestampNs: Long): List<FacePose129> {
        // Tracks not seen for 300 ms start afresh.
        last.entries.removeAll { timestampNs - it.value.second > 300_000_000L }
        return faces.map { face ->
            val id = face.trackingId ?: return@map face
            val previous = last[id]?.first
            val smoothed = if (previous == null) face else FacePose129(
                previous.centerX + (face.centerX - previous.centerX) * SMOOTHING,
                previous.centerY + (face.centerY - previous.centerY) * SMOOTHING,
                previous.size + (face.size - previous.size) * SMOOTHING,
                previous.roll + (face.roll - previous.roll) * SMOOTHING,
                id,
            )
            last[id] = smoothed to timestampNs
            smoothed
        }
    }

    fun clear() = last.clear()

    private companion object {
        const val SMOOTHING = 0.5f
    }
}

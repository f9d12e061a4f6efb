package ru.garsario.garsario.feature.devices.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * CameraX Y-плоскость → [QrFrameDecoder] → [onText] с результатом кадра.
 * Без дедупликации здесь: повторные кадры того же кода отсекает ViewModel.
 */
class QrAnalyzer(private val onText: (String) -> Unit) : ImageAnalysis.Analyzer {

    private val decoder = QrFrameDecoder()

    /** Буфер для Y-плоскости кадра; пересоздаётся, только когда кадр в него не помещается. */
    private var buffer = ByteArray(0)

    override fun analyze(image: ImageProxy) {
        try {
            // The first plane is the Y (luma) plane; the decoder needs no chroma.
            val plane = image.planes.firstOrNull() ?: return
            val source = plane.buffer
            source.rewind()
            val stride = plane.rowStride
            // Sized by row stride, not width: 480 rows at stride 704 need 337,920 bytes even for a
            // 640-wide frame.
            val requiredSize = image.height * stride
            if (buffer.size < requiredSize) buffer = ByteArray(requiredSize)

            // The last row can be shorter than the stride, so the source may hold fewer bytes than
            // requiredSize.
            val copied = minOf(source.remaining(), requiredSize)
            source.get(buffer, 0, copied)
            // Недостающий хвост заполняем нулями, чтобы не остались данные прошлого кадра.
            if (copied < requiredSize) buffer.fill(0, copied, requiredSize)

            decoder.decode(
                y = buffer,
                rowStride = stride,
                width = image.width,
                height = image.height,
            )?.let(onText)
        } finally {
            // Закрыть ОБЯЗАТЕЛЬНО — иначе поток кадров встаёт после первого.
            image.close()
        }
    }
}

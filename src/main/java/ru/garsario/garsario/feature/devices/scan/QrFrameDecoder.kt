package ru.garsario.garsario.feature.devices.scan

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Один Y/luma-кадр → текст QR или `null`. Кадр читается полными `height` строками
 * шага `rowStride`; если обычное изображение не распознано, пробуется инвертированное.
 */
class QrFrameDecoder {

    /** Один reader на анализатор: `QRCodeReader` переиспользуется через явный `reset()`. */
    private val reader = QRCodeReader()
    /**
     * Restricting to QR and trying harder trades speed per frame for better recognition; UTF-8
     * decodes byte-mode text.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )
    fun decode(y: ByteArray, rowStride: Int, width: Int, height: Int): String? {
        // `rowStride` — шаг между СТРОКАМИ в байтах; `width` — только ширина одной строки.
        val source = PlanarYUVLuminanceSource(
            y, rowStride, height, 0, 0, width, height, false,
        )
        // The inverted pass catches light-on-dark codes.
        return tryDecode(source) ?: tryDecode(source.invert())
    }

    private fun tryDecode(source: LuminanceSource): String? {
        // The reader keeps state between calls, so it is reset after every attempt, successful or
        // not.
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (_: ReaderException) {
            null // кадр без QR — норма, не ошибка
        } catch (_: RuntimeException) {
            // Повреждённый кадр может уронить декодер — считаем, что QR не найден.
            null
        } finally {
            reader.reset() // сбросить состояние reader'а между кадрами
        }
    }
}

/*
 * Hashes a user id with SHA-256 into a mid-range background colour and picks black or white text,
 * whichever has greater contrast.
 */
package ru.garsario.garsario.ui.avatar

import java.security.MessageDigest
import kotlin.math.pow

object StableAvatarColorPolicy121 {
    fun forUserId(userId: String?): AvatarFallbackColors121? {
        if (userId.isNullOrBlank() || userId == "heon-system") return null
        val hash = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
        // Maps a byte in 0..255 into 64..223, so channels avoid extremes; for example, 255 gives
        // 255*160/256+64 = 223.
        fun channel(index: Int) = ((hash[index].toInt() and 255) * 160 / 256) + 64
        val background = (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
        return AvatarFallbackColors121(background, maximumContrastForeground(background))
    }

    private fun linear(value: Int): Double {
        val channel = value / 255.0
        return if (channel <= 0.04045) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
    }
    internal fun maximumContrastForeground(backgroundRgb: Int): Int {
        val luminance = 0.2126 * linear((backgroundRgb shr 16) and 255) + 0.7152 * linear((backgroundRgb shr 8) and 255) + 0.0722 * linear(backgroundRgb and 255)
        // Compares WCAG contrast against black and against white; a tie chooses black (0).
        return if ((luminance + 0.05) / 0.05 >= 1.05 / (luminance + 0.05)) 0 else 0xFFFFFF
    }
}

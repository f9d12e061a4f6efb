/*
 * Checks that a file is a complete, size-bounded GIF by walking its block structure without
 * decoding pixels, and returns its canvas size and frame count. copyGif116 streams input into a
 * target file under a byte cap, then validates it with readGifInfo116. The target is deleted on
 * any failure.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.text.Charsets

internal const val MAX_GIF_BYTES116 = 8L * 1024 * 1024
internal const val MAX_GIF_FRAME_PIXELS116 = 8L * 1024 * 1024

internal fun readGifInfo116(file: File): GifInfo116 = file.inputStream().buffered().use { raw ->
  require(file.length() in 1..MAX_GIF_BYTES116)
  val input = DataInputStream(raw)
  val signature = ByteArray(6)
  input.readFully(signature)
  val version = String(signature, Charsets.US_ASCII)
  require(version == "GIF87a" || version == "GIF89a") { "Not a GIF" }
  val width = input.readWord116()
  val height = input.readWord116()
  require(width in 1..2048 && height in 1..2048 && width.toLong() * height <= 1_048_576)
  val packed = input.readByte116()
  input.skipBytes116(2)
  val global = packed and 0x80 != 0
  // A colour table holds (2 shl n) entries of 3 bytes each, so n = 7 gives 256 entries and 768
  // bytes to skip.
  if (global) input.skipBytes116(3 * (2 shl (packed and 7)))
  var frames = 0
  var decodedPixels = 0L
  while (true) when (val block = input.readByte116()) {
    0x21 -> {
      input.readByte116()
      input.readBlocks116()
    }
    0x2C -> {
      val frameX = input.readWord116()
      val frameY = input.readWord116()
      val frameWidth = input.readWord116()
      val frameHeight = input.readWord116()
      require(frameWidth > 0 && frameHeight > 0 && frameX + frameWidth <= width && frameY + frameHeight <= height)
      // Each frame counts the whole canvas. A 1024x1024 canvas reaches the 8 MiB cap at 8 frames,
      // so a ninth frame fails.
      decodedPixels += width.toLong() * height
      frames++
      require(frames <= 240 && decodedPixels <= MAX_GIF_FRAME_PIXELS116)
      val local = input.readByte116()
      val hasLocal = local and 0x80 != 0
      require(global || hasLocal)
      if (hasLocal) input.skipBytes116(3 * (2 shl (local and 7)))
      val minimumCodeSize = input.readByte116()
      require(minimumCodeSize in 2..8)
      // Each frame must carry at least one byte of image data.
      require(input.readBlocks116() > 0)
    }
    0x3B -> {
      // The trailer must be the last byte of the file.
      require(frames > 0 && input.read() == -1)
      return@use GifInfo116(width, height, frames)
    }
    else -> throw IOException("Invalid GIF block")
  }
  @Suppress("UNREACHABLE_CODE")
  throw IOException("Invalid GIF")
}

private fun DataInputStream.readByte116() = readUnsignedByte()

/**
 * Little-endian: bytes 0x10 then 0x02 give 0x0210 = 528.
 */
private fun DataInputStream.readWord116(): Int {
  val low = readByte116()
  return low or (readByte116() shl 8)
}

// Reads byte by byte so that a truncated file fails with EOF instead of being skipped silently.
private fun DataInputStream.skipBytes116(count: Int) = repeat(count) { readByte116() }

/**
 * Skips length-prefixed sub-blocks up to the zero terminator and returns their summed data length.
 */
private fun DataInputStream.readBlocks116(): Int {
  var total = 0
  while (true) {
    val size = readByte116()
    if (size == 0) return total
    skipBytes116(size)
    total += size
  }
}

internal fun InputStream.copyGif116(
  target: File,
  maxBytes: Long = MAX_GIF_BYTES116,
  checkCancelled: () -> Unit = {},
): GifInfo116 = try {
  use { input ->
    target.outputStream().use { output ->
      val buffer = ByteArray(16 * 1024)
      var total = 0L
      while (true) {
        checkCancelled()
        // Asks for at most one byte past the remaining allowance. A file of exactly maxBytes ends
        // cleanly, while any extra byte pushes total over the limit.
        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), maxBytes - total + 1).toInt())
        if (read < 0) break
        if (read == 0) continue
        total += read
        if (total > maxBytes) throw IOException("GIF exceeds attachment limit")
        output.write(buffer, 0, read)
      }
    }
  }
  checkCancelled()
  readGifInfo116(target)
} catch (error: Exception) {
  // Cancellation, an oversize stream or an invalid GIF all remove the partial target before the
  // error is rethrown.
  target.delete()
  throw error
}

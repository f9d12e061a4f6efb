package ru.garsario.garsario.feature.feed.data

import com.google.crypto.tink.subtle.Random
import com.google.crypto.tink.subtle.XChaCha20Poly1305
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Потоковое шифрование файла перед загрузкой (Tink, XChaCha20-Poly1305): файл режется на куски по
 * 64 KiB, каждый кусок запечатывается со своим случайным nonce, а в associated data идут номер куска
 * и признак последнего — переставленные, выпавшие или дописанные куски не расшифруются.
 */
object SecretStreamCodec {
    const val ALGORITHM = "xchacha20poly1305-chunked-64k"

    private const val CHUNK = 64 * 1024

    /** Nonce (24 байта) и тег (16 байт) каждого куска. */
    private const val OVERHEAD = 24 + 16

    fun newKey(): ByteArray = Random.randBytes(32)

    fun sealedSize(plainSize: Long): Long = plainSize + chunks(plainSize) * OVERHEAD

    /** Шифрует ровно [plainSize] байт из [input] в [output]. */
    fun encrypt(key: ByteArray, input: InputStream, output: OutputStream, plainSize: Long) {
        val aead = XChaCha20Poly1305(key)
        val data = DataInputStream(input)
        val total = chunks(plainSize)
        for (index in 0 until total) {
            val size = minOf(CHUNK.toLong(), plainSize - index * CHUNK).toInt()
            val chunk = ByteArray(size).also { data.readFully(it) }
            val ad = ByteBuffer.allocate(9).putLong(index).put(if (index == total - 1) 1 else 0).array()
            output.write(aead.encrypt(chunk, ad))
        }
    }

    /** Пустой файл — один пустой кусок, чтобы и у него был тег. */
    private fun chunks(plainSize: Long): Long = maxOf(1L, (plainSize + CHUNK - 1) / CHUNK)
}

package ru.garsario.garsario.core.calls.log

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.di.IoDispatcher

/**
 * Диагностический лог событий вызова с точным таймингом (HH:mm:ss.SSS).
 *
 * Каждая строка: `HH:mm:ss.SSS сообщение`, также зеркалится в logcat (фильтр по `CallLog`).
 * События пишутся сразу в синхронный буфер (порядок сохраняется при любых await), а сброс на диск
 * батчится и происходит на IO-диспетчере.
 */
@Singleton
class CallLog(
    private val directories: () -> List<File?>,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val now: () -> LocalTime,
    private val echo: (String) -> Unit,
) {
    @Inject
    constructor(
        @ApplicationContext context: Context,
        scope: CoroutineScope,
        @IoDispatcher io: CoroutineDispatcher,
    ) : this(
        directories = {
            listOf(
                kotlin.runCatching { context.getExternalFilesDir(null) }
                    .getOrNull(), // внешний каталог приложения, если доступен
                context.filesDir, // app-private fallback
            )
        },
        scope = scope,
        io = io,
        now = { LocalTime.now() },
        echo = { Log.i(TAG, it) },
    )

    private var file: File? = null
    private val bufferLock = Any()
    private val buffer = ArrayList<String>()
    private val flushScheduled = AtomicBoolean(false)
    private val fileMutex = Mutex()

    /** Добавляет событие с текущим временем: эхо в Logcat + строчка в буфер + отложенный сброс. */
    fun add(line: String) {
        val entry = "${now().format(TIME_FORMAT)} $line"
        echo(entry)
        synchronized(bufferLock) { buffer.add(entry) }
        // Only one delayed flush is pending at a time; lines added during the 400 ms delay go out
        // in the same batch.
        if (flushScheduled.compareAndSet(false, true)) {
            scope.launch(io) {
                delay(FLUSH_DELAY_MS)
                flush()
            }
        }
    }

    fun log(tag: String, message: String) = add("$tag: $message")

    /**
     * Дописывает буфер в лог-файл; если хранилище недоступно, буфер очищается
     * при превышении [MAX_PENDING_LINES] строк.
     */
    suspend fun flush() {
        // Cleared before the buffer is drained, so an add after this point schedules a new flush
        // instead of waiting on one already running. That next flush may find the buffer empty and
        // return early.
        flushScheduled.set(false)
        withContext(io) {
            fileMutex.withLock {
                if (synchronized(bufferLock) { buffer.isEmpty() }) return@withContext
                val target = prepareLocked() ?: run {
                    synchronized(bufferLock) {
                        // With no storage, lines are kept for a later flush until there are more
                        // than 500, then all are dropped. The next add schedules another attempt.
                        if (buffer.size > MAX_PENDING_LINES) buffer.clear()
                    }
                    return@withContext
                }
                val snapshot: String
                // Join and clear share one lock, so a line added in between is neither lost nor
                // written twice.
                synchronized(bufferLock) {
                    snapshot = buffer.joinToString("\n")
                    buffer.clear()
                }
                try {
                    // The buffer is already cleared, so a failed write loses the whole batch.
                    append(target, "$snapshot\n")
                } catch (_: Exception) {
                    // Дропнутые строки приемлемы у диагностического лога.
                }
            }
        }
    }

    /** Полный путь к лог-файлу; `null`, если хранилище недоступно. */
    suspend fun path(): String? = withContext(io) {
        fileMutex.withLock { prepareLocked()?.absolutePath }
    }

    /** Хвост лог-файла (до [maxLines] строк); пустая строка, если файл недоступен. */
    suspend fun tail(maxLines: Int): String = withContext(io) {
        fileMutex.withLock {
            val target = prepareLocked() ?: return@withContext ""
            try {
                readTail(target, maxLines)
            } catch (_: Exception) {
                ""
            }
        }
    }

    /** Лениво открывает файл и очищает его при превышении лимита. Вызывается под мьютексом. */
    private fun prepareLocked(): File? {
        // Once a file is resolved it is reused, so the size limit is checked only on the first
        // resolve in this instance. A failed resolve is not cached and is retried on the next
        // call.
        file?.let { return it }
        return try {
            val dir = directories().firstOrNull { it != null } ?: return null
            val target = File(dir, FILE_NAME)
            // Over 524288 bytes the log is emptied, not rotated.
            if (target.exists() && target.length() > MAX_BYTES) target.writeText("")
            file = target
            target
        } catch (_: Exception) {
            null
        }
    }

    /** Дописывает [text] в конец [file] и принудительно синхронизирует на диск (fd.sync). */
    private fun append(file: File, text: String) {
        FileOutputStream(file, true).use {
            it.write(text.toByteArray(Charsets.UTF_8))
            it.flush()
            try {
                it.fd.sync() // данные на диске, а не в кеше ОС
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        const val TAG = "CallLog"
        const val FLUSH_DELAY_MS = 400L // батчим сброс
        const val MAX_PENDING_LINES = 500
        const val FILE_NAME = "calls.log"
        const val MAX_BYTES = 512 * 1024L

        val TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

        // Лог может вырасти до ~512 КБ, поэтому хвост читаем блоками с конца, а не целиком.
        private const val TAIL_BLOCK = 64 * 1024
        /**
         * UTF-8 never uses byte 0x0A inside a multibyte character, so counting raw bytes counts
         * real line breaks.
         */
        private const val NEWLINE = '\n'.code.toByte()

        /** Последние [maxLines] строк [file]; читает блоками с конца, не грузя файл целиком. */
        internal fun readTail(file: File, maxLines: Int): String {
            if (!file.exists()) return ""
            RandomAccessFile(file, "r").use { raf ->
                var pos = raf.length()
                // Блоки читаются с конца, но addFirst держит их в порядке следования в файле.
                val blocks = ArrayDeque<ByteArray>()
                var newlines = 0
                // Reads until more than maxLines newlines are found, so the partial first line can
                // be dropped.
                while (pos > 0 && newlines <= maxLines) {
                    // A 150000-byte file is read as 65536 bytes, then 65536, then 18928.
                    val size = minOf(TAIL_BLOCK.toLong(), pos).toInt()
                    pos -= size
                    val buf = ByteArray(size)
                    raf.seek(pos)
                    raf.readFully(buf)
                    blocks.addFirst(buf)
                    for (b in buf) if (b == NEWLINE) newlines++
                }
                var total = 0
                for (b in blocks) total += b.size
                val all = ByteArray(total)
                var p = 0
                for (b in blocks) {
                    b.copyInto(all, p)
                    p += b.size
                }
                // Берём с границы строки, чтобы неполная начальная строка не попала в результат.
                val start = if (pos > 0) all.indexOf(NEWLINE) + 1 else 0
                val lines =
                    String(all, start, all.size - start, Charsets.UTF_8).split('\n')
                return lines.takeLast(maxLines).joinToString("\n").trim()
            }
        }
    }
}

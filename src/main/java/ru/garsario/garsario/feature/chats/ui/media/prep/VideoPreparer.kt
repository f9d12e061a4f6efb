package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File
import java.util.concurrent.CancellationException
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Оркестратор сжатия видео с внешним движком ([VideoCompressorEngine]).
 * Лесенка решений, итог — [Result]:
 *  * сжатие не запрошено или размер неизвестен → шлём оригинал ([Result.AsIs]);
 *  * иначе прогоняем проходы сжатия по очереди, пока результат не влезет в лимит;
 *  * оригинал уже влезал, а сжатие его не уменьшило → [Result.AsIs];
 *  * сжатый файл влез в лимит → [Result.Compressed];
 *  * иначе → [Result.TooHeavy].
 */
class VideoPreparer(
    private val engine: VideoCompressorEngine,
    /** Новое место под очередное выходное видео; все, кроме отданного в [Result.Compressed], удаляются. */
    private val newOutput: () -> File,
    private val limit: Long = 24117248L,
    private val hd: Boolean = false,
) {
    sealed interface Result {
        /** Шлём оригинал (или исходный файл) как есть. */
        data object AsIs : Result
        /** Шлём сжатое видео; вызывающий должен [File.delete]-нуть его после отправки. */
        data class Compressed(val file: File) : Result
        /** В лимит уложиться не удалось; [bytes] — последний известный размер. */
        data class TooHeavy(val bytes: Long) : Result
    }

    /**
     * Передаёт [onProgress] движку (каждый проход начинается с нуля). При отмене
     * [CancellationException] прокидывается наверх, а все временные файлы из
     * [newOutput] удаляются.
     */
    suspend fun prepare(
        input: VideoInput,
        inputSize: Long?,
        compress: Boolean,
        onProgress: (Int) -> Unit,
    ): Result {
        val original = inputSize
        if (original == null || !compress) return Result.AsIs
        var current: VideoInput = input
        var currentSize = original
        var lastGood: File? = null
        val temps = mutableListOf<File>()
        try {
            for (quality in MediaRules.compressionPasses(hd)) {
                onProgress(0)
                // The target is recorded before compressing, so a partial file from a failed or
                // cancelled pass is still deleted.
                val target = newOutput().also { temps += it }
                try {
                    engine.compress(current, target, quality, onProgress)
                } catch (cancelled: CancellationException) {
                    // java.util.concurrent.CancellationException is an Exception, so it must be
                    // rethrown here before the generic catch turns cancellation into a failed
                    // pass.
                    throw cancelled
                } catch (_: Exception) {
                    break
                }
                // A missing or empty output ends the passes; lastGood keeps the previous pass's
                // file.
                if (!target.exists() || target.length() == 0L) break
                lastGood = target
                // Each later pass compresses the previous pass's output, not the original.
                current = VideoInput.Local(target)
                currentSize = target.length()
                // Stops at the first pass that fits; the default limit is 24117248 bytes, i.e. 23
                // × 1024 × 1024.
                if (currentSize <= limit) break
            }
        } catch (cancelled: CancellationException) {
            temps.forEach { it.delete() }
            throw cancelled
        }
        val finalFile = lastGood
        // Оригинал уже влезает, а сжатие его не уменьшило — шлём оригинал.
        if (original <= limit && (finalFile == null || currentSize >= original)) {
            temps.forEach { it.delete() }
            return Result.AsIs
        }
        return if (finalFile != null && currentSize <= limit) {
            // Оставляем только итоговый файл; его удаляет вызывающий после отправки.
            temps.forEach { if (it != finalFile) it.delete() }
            Result.Compressed(finalFile)
        } else {
            temps.forEach { it.delete() }
            // With no successful pass this is the original size.
            Result.TooHeavy(currentSize)
        }
    }
}

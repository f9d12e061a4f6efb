package ru.garsario.garsario.feature.chats.ui.info

import java.io.File
import java.time.Instant

/**
 * Кладёт выгрузку в кэш-каталог и возвращает файл.
 */
private fun writeChatExport(
    viewModel: ChatInfoViewModel,
    state: ChatInfoUiState,
    now: Instant,
    text: String,
): File {
    val dir = File(viewModel.context.cacheDir, "chat_export").apply {
        // Предыдущую выгрузку убираем, чтобы файлы не накапливались.
        listFiles()?.forEach { it.delete() }
        // Runs after clearing, so the first export also finds the directory.
        mkdirs()
    }
    val name = ChatInfoRules.exportFileName(
        state.info.title,
        now,
        viewModel.gw.zone(),
    )
    // writeText overwrites any same-named file and encodes in UTF-8.
    return File(dir, name).apply { writeText(text) }
}

package ru.garsario.garsario.feature.calls.incoming

/** Запись на диск: сбой блока проглатывается. */
internal fun persistBlock(block: () -> Unit) {
    // Any Throwable, including errors, is swallowed, and the caller never learns the write failed.
    try {
        block()
    } catch (_: Throwable) {
    }
}

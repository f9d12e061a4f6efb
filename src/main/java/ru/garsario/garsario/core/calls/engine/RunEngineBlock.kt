package ru.garsario.garsario.core.calls.engine

/** Выполняет переданный блок. */
internal inline fun runEngineBlock(block: () -> Unit) {
    // Inline, so the block may return non-locally from the calling function.
    block()
}

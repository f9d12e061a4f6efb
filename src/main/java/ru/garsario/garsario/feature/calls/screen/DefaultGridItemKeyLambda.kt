package ru.garsario.garsario.feature.calls.screen

// Default per-item lambda: yields null for every item.
internal object DefaultGridItemKeyLambda : (Any?) -> Any? {
    /**
     * The item is ignored; null comes back even for non-null items.
     */
    override fun invoke(item: Any?): Any? =
        null
}

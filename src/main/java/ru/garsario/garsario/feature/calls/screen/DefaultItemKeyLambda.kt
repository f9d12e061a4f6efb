package ru.garsario.garsario.feature.calls.screen

// Default per-item lambda: yields null for every item.
internal object DefaultItemKeyLambda : (Any?) -> Any? {
    /**
     * The argument is never read, so null items are accepted too.
     */
    override fun invoke(item: Any?): Any? =
        null
}

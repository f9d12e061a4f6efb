package ru.garsario.garsario.feature.themes.ui

// Default selector for grid items: no explicit key or content type.
private object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * A null key makes the grid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}

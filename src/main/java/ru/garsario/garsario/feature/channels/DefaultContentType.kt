package ru.garsario.garsario.feature.channels

// content type used when none is given: always null
object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so none is told apart by type.
     */
    override fun invoke(item: Any?): Any? = null
}

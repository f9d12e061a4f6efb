/*
 * Always returns null, whatever item it is given as argument.
 */
package ru.garsario.garsario.feature.share

    internal object ShareItemsNullKeyB : (Any) -> Any? {
        override fun invoke(p1: Any): Any? = null
    }

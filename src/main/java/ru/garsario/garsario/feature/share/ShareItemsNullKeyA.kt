/*
 * Ignores its argument and always returns null for every item.
 */
package ru.garsario.garsario.feature.share

    internal object ShareItemsNullKeyA : (Any) -> Any? {
        override fun invoke(p1: Any): Any? = null
    }

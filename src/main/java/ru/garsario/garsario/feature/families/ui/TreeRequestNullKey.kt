/*
 * Key function that returns null for every item, whatever it is.
 */
package ru.garsario.garsario.feature.families.ui

internal object TreeRequestNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}

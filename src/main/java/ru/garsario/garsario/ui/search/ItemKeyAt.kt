/*
 * Turns a per-item key function into a lookup by index over the stored items.
 */
package ru.garsario.garsario.ui.search

import kotlin.jvm.functions.Function1

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

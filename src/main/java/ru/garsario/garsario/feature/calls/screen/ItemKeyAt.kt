/*
 * Turns a per-item key function into one taking an index into items.
 */
package ru.garsario.garsario.feature.calls.screen

private class ItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p: Int): Any = key(items[p])
}

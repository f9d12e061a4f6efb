/*
 * Always returns null as the content type, after reading the indexed item.
 */
package ru.garsario.garsario.feature.calls.log

private class ItemContentTypeFunction(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

/*
 * Adapts a per-item content-type function into a lookup by index into items.
 */
package ru.garsario.garsario.feature.calls.screen

private class ItemContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p: Int): Any? = contentType(items[p])
}

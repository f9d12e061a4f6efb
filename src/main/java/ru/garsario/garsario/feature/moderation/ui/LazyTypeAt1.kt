/*
 * Maps a lazy-list index to its content type by applying contentType to items[index].
 */
package ru.garsario.garsario.feature.moderation.ui

private class LazyTypeAt1(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

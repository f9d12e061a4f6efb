/*
 * Maps a lazy-list index to its key by applying key to items[index].
 */
package ru.garsario.garsario.feature.moderation.ui

private class LazyKeyAt1(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

/*
 * Key function that maps every item, including null, to null.
 */
package ru.garsario.garsario.feature.feed.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

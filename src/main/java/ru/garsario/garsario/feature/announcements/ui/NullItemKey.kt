/*
 * A key function that returns null for every item passed in.
 */
package ru.garsario.garsario.feature.announcements.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

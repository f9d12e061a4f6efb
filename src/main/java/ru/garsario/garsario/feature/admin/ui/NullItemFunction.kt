/*
 * Function object that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.admin.ui

object NullItemFunction : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}

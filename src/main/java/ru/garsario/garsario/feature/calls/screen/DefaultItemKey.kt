/*
 * A key function that returns null for every item given.
 */
package ru.garsario.garsario.feature.calls.screen

private object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}

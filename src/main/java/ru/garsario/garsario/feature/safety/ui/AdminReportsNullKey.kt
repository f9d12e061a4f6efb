/*
 * Ignores its argument and returns null for every item given.
 */
package ru.garsario.garsario.feature.safety.ui

object AdminReportsNullKey : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}

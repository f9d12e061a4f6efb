/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.garsario.garsario.feature.moderation.ui

private object NullLazyType1 : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}

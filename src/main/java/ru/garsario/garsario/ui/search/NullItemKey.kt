/*
 * A key function that ignores its item and always returns null.
 */
package ru.garsario.garsario.ui.search

import kotlin.jvm.functions.Function1

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}

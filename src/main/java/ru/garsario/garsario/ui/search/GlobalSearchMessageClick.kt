/*
 * Invoking it calls onMessage with the stored search hit.
 */
package ru.garsario.garsario.ui.search

internal class GlobalSearchMessageClick(val onMessage: (GlobalSearch093Hit) -> Unit, val hit: GlobalSearch093Hit) : () -> Unit {
    override fun invoke() = onMessage(hit)
}

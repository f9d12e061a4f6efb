/*
 * Adapts a per-mask key function into an index-based lookup by reading the mask at that index.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.effects.CallMask129

internal class CallEffectsSheet129KeyLookup(
    private val key: (item: CallMask129) -> Any?,
    private val items: List<CallMask129>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

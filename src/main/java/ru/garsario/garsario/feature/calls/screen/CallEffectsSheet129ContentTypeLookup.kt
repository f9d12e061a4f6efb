/*
 * Adapts a per-mask content-type function into an index-based lookup by reading the mask at that
 * index in the captured list.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.effects.CallMask129

internal class CallEffectsSheet129ContentTypeLookup(
    private val contentType: (item: CallMask129) -> Any?,
    private val items: List<CallMask129>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

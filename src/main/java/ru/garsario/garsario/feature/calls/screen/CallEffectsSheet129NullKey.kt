package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.effects.CallMask129

/**
 * Stateless-лямбда, всегда возвращающая null → значение `contentType` по умолчанию в `items()`.
 */
internal object CallEffectsSheet129NullKey : Function1<CallMask129, Any?> {
    /**
     * Ignores the item, so items() keeps its default for every mask.
     */
    override fun invoke(
        item: CallMask129,
    ): Any? = null
}

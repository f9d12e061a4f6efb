/*
 * Holds the selected background and mask ids, where none means unused, and derives which
 * processing the choice needs.
 */
package ru.garsario.garsario.core.calls.effects.processing

import ru.garsario.garsario.core.calls.effects.CallEffectKind132
import ru.garsario.garsario.core.calls.effects.CallEffectsCatalog132

internal data class EffectChoice129(
    val backgroundId: String,
    val maskId: String,
) {
    val off: Boolean get() = backgroundId == "none" && maskId == "none"
    val segment: Boolean get() = backgroundId != "none"
    /**
     * A mask needs faces unless the catalog marks it as Style; an id missing from the catalog
     * still counts.
     */
    val face: Boolean
        get() = maskId != "none" &&
            CallEffectsCatalog132.byId[maskId]?.kind != CallEffectKind132.Style
}

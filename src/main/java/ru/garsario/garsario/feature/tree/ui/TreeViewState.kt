package ru.garsario.garsario.feature.tree.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

import ru.garsario.garsario.feature.tree.family.TreeTransform
import ru.garsario.garsario.feature.tree.family.TreeViewportMath

/** Состояние камеры дерева. */
internal class TreeViewState(
    scale: Double = 1.0,
    tx: Double = 0.0,
    ty: Double = 0.0,
    centeredAtStart: Boolean = false,
) {
    var transform by mutableStateOf(TreeTransform(scale, tx, ty))
        private set
    var centered by mutableStateOf(centeredAtStart)
    var displayScale by mutableDoubleStateOf(scale)
        private set

    /**
     * displayScale is derived from its previous value and the new scale, so it can differ from
     * transform.scale.
     */
    fun set(t: TreeTransform) {
        transform = t
        displayScale = TreeViewportMath.settledScale(displayScale, t.scale)
    }

    companion object {
        /**
         * List order must match the indices in restore. displayScale is not saved and restarts
         * equal to the saved scale.
         */
        val Saver: Saver<TreeViewState, Any> = listSaver(
            save = { listOf(it.transform.scale, it.transform.tx, it.transform.ty, it.centered) },
            restore = {
                TreeViewState(
                    scale = it[0] as Double,
                    tx = it[1] as Double,
                    ty = it[2] as Double,
                    centeredAtStart = it[3] as Boolean,
                )
            },
        )
    }
}

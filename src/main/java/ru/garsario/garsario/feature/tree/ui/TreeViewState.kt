/*
 * Holds the tree camera as Compose state: a pan and zoom transform, a centered flag and a
 * separately tracked display scale. Scroll and zoom input arrives in dp and is converted to px
 * with the density. Each change then goes through set, so every transform change also refreshes
 * displayScale. The Saver keeps scale, offsets and the centered flag, and displayScale restarts
 * from scale on restore.
 */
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
    /**
     * Backed by Compose state, so reads recompose on change. Outside code replaces it only through
     * set.
     */
    var transform by mutableStateOf(TreeTransform(scale, tx, ty))
        private set
    var centered by mutableStateOf(centeredAtStart)
    /**
     * Starts at the constructor's scale. After that it changes only in set, via settledScale of
     * its previous value and the new scale.
     */
    var displayScale by mutableDoubleStateOf(scale)
        private set

    /**
     * Keeps transform and displayScale updated together so that neither lags the other.
     */
    fun set(t: TreeTransform) {
        transform = t
        displayScale = TreeViewportMath.settledScale(displayScale, t.scale)
    }

    /** Pans by [dx], [dy] dp; the transform and [math] work in px. */
    fun applyScroll(math: TreeViewportMath, dx: Double, dy: Double, density: Double) =
        set(math.pan(transform, dx * density, dy * density))

    /** Zooms by [factor] about the point ([cx], [cy]) dp. */
    fun applyZoom(math: TreeViewportMath, factor: Float, cx: Double, cy: Double, density: Double) {
        // A factor of exactly 1f skips zoom and set entirely. For example, cx = 100 dp at density
        // 3 becomes a focal point of 300 px.
        if (factor != 1f) set(math.zoom(transform, factor.toDouble(), cx * density, cy * density))
    }

    companion object {
        /**
         * Restore reads the list by index with casts, so the save order must match the restore
         * indices. displayScale is not saved.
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

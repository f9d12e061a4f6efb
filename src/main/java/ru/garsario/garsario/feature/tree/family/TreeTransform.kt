/*
 * Holds a scene scale and screen offset; TreeViewportMath places a scene point at point*scale plus
 * offset and returns new copies when panning, zooming or clamping.
 */
package ru.garsario.garsario.feature.tree.family

data class TreeTransform(val scale: Double, val tx: Double, val ty: Double)

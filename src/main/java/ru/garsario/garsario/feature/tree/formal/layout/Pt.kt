package ru.garsario.garsario.feature.tree.formal.layout

/** Точка на canvas древа (canvas-точки). */
data class Pt(val x: Double, val y: Double)

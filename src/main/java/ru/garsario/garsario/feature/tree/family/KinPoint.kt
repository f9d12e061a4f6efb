package ru.garsario.garsario.feature.tree.family

/** Точка на холсте Kin-раскладки (dp-единицы холста). */
data class KinPoint(val x: Double, val y: Double)

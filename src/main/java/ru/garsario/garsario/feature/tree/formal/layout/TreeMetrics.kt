package ru.garsario.garsario.feature.tree.formal.layout

/** Метрики раскладки в canvas-точках. */
data class TreeMetrics(
    val nodeW: Double = 132.0,
    val nodeH: Double = 70.0,
    val hGap: Double = 28.0,     // между соседями по горизонтали
    val vGap: Double = 96.0,     // между поколениями
    val pad: Double = 60.0,
) {
    /**
     * All sizes scale together, so proportions between nodes and gaps stay fixed.
     */
    fun scaled(k: Double) = TreeMetrics(nodeW * k, nodeH * k, hGap * k, vGap * k, pad * k)
}

package ru.garsario.garsario.feature.calls.screen.link

/** Участник диаграммы связи. */
data class PeerNode(
    /** Метка участника на диаграмме. */
    val badge: String,
    val name: String,
    /** Оценка для точки участника. */
    val dot: LinkGrade,
    /** Оценка для линии участника. */
    val line: LinkGrade,
)

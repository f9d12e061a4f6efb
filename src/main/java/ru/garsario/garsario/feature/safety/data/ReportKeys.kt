package ru.garsario.garsario.feature.safety.data

/**
 * Стабильный ключ контента вида <targetType>:<targetId>.
 */
object ReportKeys {
    /**
     * No type api contains ':', so the first colon separates type from id.
     */
    fun key(type: ReportTargetType, id: String): String =
        "${type.api}:$id"
}

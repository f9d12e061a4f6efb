package ru.garsario.garsario.feature.safety.data

/** Таргет жалобы: на что пожаловались + автор. */
data class ReportTarget(
    val type: ReportTargetType,
    val id: String,
    val authorId: String? = null,
    val authorName: String? = null,
) {
    /**
     * Author fields are excluded, so the same type and id give the same key.
     */
    val key: String get() = ReportKeys.key(type, id)
}

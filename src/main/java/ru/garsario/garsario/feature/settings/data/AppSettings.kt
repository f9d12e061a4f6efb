/*
 * Immutable settings value whose omitted fields default to null, 5 and 24.
 */
package ru.garsario.garsario.feature.settings.data

data class AppSettings(
    val heritageImageUrl: String? = null,
    val statusPhotoSeconds: Int = 5,
    val statusTtlHours: Int = 24,
)

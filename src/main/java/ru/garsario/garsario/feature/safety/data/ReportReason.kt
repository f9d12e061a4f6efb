/*
 * Report reasons, each pairing an API code with a Russian display label. fromApi maps a code back
 * and returns null for a null or unknown code.
 */
package ru.garsario.garsario.feature.safety.data

/** Причина жалобы. */
enum class ReportReason(val api: String, val label: String) {
    Spam("spam", "Спам"),
    Abuse("abuse", "Оскорбления или угрозы"),
    Nudity("nudity", "Непристойный контент"),
    Violence("violence", "Насилие"),
    Hate("hate", "Разжигание ненависти"),
    Other("other", "Другое");

    companion object {
        fun fromApi(v: String?): ReportReason? = entries.firstOrNull { it.api == v }
    }
}

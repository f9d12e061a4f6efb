/*
 * Holds return-to-call banner state; returnDescription joins title and status after a fixed
 * Russian prefix.
 */
package ru.garsario.garsario.feature.calls.screen

internal data class ReturnCallBannerModel(
    val visible: Boolean,
    val held: Boolean,
    val muted: Boolean,
    val muteEnabled: Boolean,
    val title: String,
    val status: String,
) {
    val returnDescription: String get() = "Вернуться к звонку: $title, $status"
}

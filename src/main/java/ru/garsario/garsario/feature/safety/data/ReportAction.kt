/*
 * Moderation actions on a report, each carrying the string sent to the API.
 */
package ru.garsario.garsario.feature.safety.data

/** Действие по жалобе. */
enum class ReportAction(val api: String) {
    Dismiss("dismiss"),
    DeleteContent("delete_content"),
    BanUser("ban_user");
}

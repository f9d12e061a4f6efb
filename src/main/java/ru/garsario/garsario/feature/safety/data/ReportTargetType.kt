/*
 * Kinds of reportable content, each with the string sent to the API.
 */
package ru.garsario.garsario.feature.safety.data

/** Тип контента жалобы. */
enum class ReportTargetType(val api: String) {
    Message("message"),
    Status("status"),
    Post("post"),
    Comment("comment"),
    User("user");
}

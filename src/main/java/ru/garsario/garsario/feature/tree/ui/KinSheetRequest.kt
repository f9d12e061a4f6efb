/*
 * Three kinds of request a kin sheet can carry: adding relatives around an anchor person, editing
 * one person, or changing a child's parent.
 */
package ru.garsario.garsario.feature.tree.ui

sealed interface KinSheetRequest {
    data class Add(val anchorId: String, val allowed: List<String>, val anchorGender: String?) :
        KinSheetRequest

    data class Edit(val personId: String) : KinSheetRequest

    data class ChangeParent(val childId: String, val father: Boolean) : KinSheetRequest
}

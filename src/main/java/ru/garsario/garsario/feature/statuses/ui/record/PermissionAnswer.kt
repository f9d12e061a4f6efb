/*
 * Pairs a permission result's granted flag with its forever flag.
 */
package ru.garsario.garsario.feature.statuses.ui.record

data class PermissionAnswer(val granted: Boolean, val forever: Boolean)

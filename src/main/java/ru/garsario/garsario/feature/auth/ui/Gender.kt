/*
 * Gender choices with display labels; Unspecified maps to a null API value.
 */
package ru.garsario.garsario.feature.auth.ui

enum class Gender(val label: String, val apiValue: String?) {
	Male("", "male"),
	Female("", "female"),
	Unspecified("Не указан", null)
}

/*
 * Validates push target ids, returning the value unchanged or null.
 */
package ru.garsario.garsario.core.push

/**
 * Rejects lengths outside 1..191, surrounding whitespace, control characters, slashes, and "." or
 * "..".
 */
fun pushTargetId076(value: String?): String? { if (value == null || value.length !in 1..191 || value != value.trim() || value.any { it.isISOControl() || it == '/' || it == '\\' } || value == "." || value == "..") return null; return value }
@JvmName("pushTargetIdOf076") fun String?.pushTargetId076(): String? = pushTargetId076(this)

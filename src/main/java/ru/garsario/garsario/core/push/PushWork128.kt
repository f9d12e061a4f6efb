/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns lowercase hex.
 */
package ru.garsario.garsario.core.push

import java.security.MessageDigest

fun pushHash128(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

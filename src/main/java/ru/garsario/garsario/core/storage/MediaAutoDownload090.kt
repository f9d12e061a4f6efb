/*
 * Defines the mebibyte unit and the five allowed download caps.
 */
package ru.garsario.garsario.core.storage

const val MIB090 = 1024L * 1024L

val MEDIA_BYTE_LIMITS090 = listOf(1L, 5L, 10L, 20L, 50L).map { it * MIB090 }

/*
 * Serializable route whose optional initial title defaults to null.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data class CreateEventRoute(val initialTitle: String? = null)

/*
 * Serializable singleton route key for the admin chat screen, carrying no arguments.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object AdminChatRoute

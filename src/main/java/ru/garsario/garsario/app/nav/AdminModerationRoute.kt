/*
 * Argument-free serializable singleton that identifies the admin moderation destination for
 * navigation.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object AdminModerationRoute

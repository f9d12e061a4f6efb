/*
 * Serializable destination with no arguments, declared as a data object, so one shared instance.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object PrivacySettingsRoute

/*
 * A serializable singleton with no fields that names the data storage settings route.
 */
package ru.garsario.garsario.feature.settings.ui

import kotlinx.serialization.Serializable

@Serializable
data object DataStorageSettingsRoute090

/*
 * Declares a stateless, serializable route value with a single instance.
 */
package ru.garsario.garsario.feature.settings.ui

import kotlinx.serialization.Serializable

@Serializable
internal data object ContactNameSourceRoute080

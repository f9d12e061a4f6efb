/*
 * Serializable singleton carrying no data, so it encodes with no properties at all.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object LinkDeviceScanRoute

/*
 * Field-free serializable singleton; as a data object its toString prints its bare name.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute

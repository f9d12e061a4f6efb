/*
 * Parameterless serializable route, declared as a data object so it gets a readable toString and
 * singleton equality.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable
data object VotingRoute

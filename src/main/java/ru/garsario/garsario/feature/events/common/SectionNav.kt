package ru.garsario.garsario.feature.events.common

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Pops the back stack only while [entry] is resumed, so a repeated pop fired
 * while the destination is still in transition is ignored.
 */
fun NavHostController.popFrom(entry: NavBackStackEntry) {
    // During a pop transition the entry is no longer resumed, so a second tap cannot pop a further
    // destination.
    if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) popBackStack()
}

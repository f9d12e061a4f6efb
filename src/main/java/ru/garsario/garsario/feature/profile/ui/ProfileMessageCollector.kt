package ru.garsario.garsario.feature.profile.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

// Hands a confirmation message to the previous screen, then navigates back.
internal class ProfileMessageCollector(
    private val nav: NavHostController,
    private val onBack: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Set before onBack so previousBackStackEntry is still the receiving screen; without one,
        // the message is dropped.
        nav.previousBackStackEntry?.savedStateHandle
            ?.set("profile_message", "Профиль обновлён")
        onBack()
    }
}

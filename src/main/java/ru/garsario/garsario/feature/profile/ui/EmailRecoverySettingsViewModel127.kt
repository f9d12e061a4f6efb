/*
 * Settings-screen view model that reuses EmailRecoveryViewModel127 with the injected repository,
 * passing binding = true.
 */
package ru.garsario.garsario.feature.profile.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository127
import ru.garsario.garsario.feature.auth.ui.EmailRecoveryViewModel127

@HiltViewModel
class EmailRecoverySettingsViewModel127 @Inject constructor(
    repository: EmailRecoveryRepository127,
) : EmailRecoveryViewModel127(repository, binding = true)

/*
 * Hilt-provided view model that only reuses EmailRecoveryViewModel127, passing the injected
 * repository and false to its constructor.
 */
package ru.garsario.garsario.feature.auth.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository127

@HiltViewModel
class PasswordRecoveryViewModel127 @Inject internal constructor(
    repository: EmailRecoveryRepository127
) : EmailRecoveryViewModel127(repository, false)

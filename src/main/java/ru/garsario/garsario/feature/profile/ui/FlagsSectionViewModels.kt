package ru.garsario.garsario.feature.profile.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.users.data.UsersRepository

/** Notification toggles: the "notifications" section of User.settings, on by default. */
@HiltViewModel
class NotificationsSettingsViewModel @Inject constructor(
    auth: AuthRepository,
    users: UsersRepository,
) : FlagsSectionViewModel(
    auth, users, ProfileSettings.NOTIFICATIONS, ProfileSettings.notificationItems.keys, ProfileSettings.NOTIFICATIONS_DEFAULT,
)

/** Privacy toggles: the "privacy" section of User.settings, with the last-seen switch; off by default. */
@HiltViewModel
class PrivacySettingsViewModel @Inject constructor(
    auth: AuthRepository,
    users: UsersRepository,
) : FlagsSectionViewModel(
    auth, users, ProfileSettings.PRIVACY, ProfileSettings.privacyItems.keys + ProfileSettings.HIDE_LAST_SEEN, ProfileSettings.PRIVACY_DEFAULT,
)

package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Настройки уведомлений. */
@Serializable
data object NotificationsSettingsRoute

/*
 * Argument-free serializable route object identifying the announcements destination in navigation.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object AnnouncementsRoute

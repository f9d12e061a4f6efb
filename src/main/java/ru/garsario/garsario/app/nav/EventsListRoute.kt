package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

// Events
@Serializable data object EventsListRoute

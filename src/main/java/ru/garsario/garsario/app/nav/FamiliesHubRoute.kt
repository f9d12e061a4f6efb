package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

// Families
@Serializable data object FamiliesHubRoute

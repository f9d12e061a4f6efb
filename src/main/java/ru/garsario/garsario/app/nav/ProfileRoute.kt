package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

// ── Profile ──────────────────────────────────────────────────────────────────
@Serializable data object ProfileRoute

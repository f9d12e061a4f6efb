package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

// ── Video recorder ───────────────────────────────────────────────────────────
@Serializable
data class RecordVideoRoute(val maxDurationSec: Int = 30)

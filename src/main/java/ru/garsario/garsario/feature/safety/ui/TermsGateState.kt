package ru.garsario.garsario.feature.safety.ui

import ru.garsario.garsario.feature.safety.data.LegalUrls

/**
 * State of the terms re-acceptance gate.
 */
data class TermsGateState(
    val required: Boolean = false,
    val version: String? = null,
    val urls: LegalUrls = LegalUrls(),
    val accepting: Boolean = false,
    val error: String? = null,
    val loggingOut: Boolean = false
)

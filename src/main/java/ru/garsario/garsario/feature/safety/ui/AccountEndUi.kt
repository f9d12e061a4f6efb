package ru.garsario.garsario.feature.safety.ui

import ru.garsario.garsario.core.api.SessionEnd

/** UI facts for the account-end screen: how the session ended ([notice]) and an optional [message]. */
data class AccountEndUi(
    val notice: SessionEnd? = null,
    val message: String? = null,
)

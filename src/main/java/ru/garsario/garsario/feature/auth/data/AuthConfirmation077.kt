package ru.garsario.garsario.feature.auth.data

/**
 * Immutable owner / login epoch / revision triple; [toString] hides the values.
 */
data class AuthConfirmation077(val ownerId: String, val loginEpoch: Long, val revision: Long) {
    /**
     * Replaces the data-class toString so string forms never print the three values.
     */
    override fun toString(): String = "AuthConfirmation077(redacted)"
}

package ru.garsario.garsario.feature.safety.data

/**
 * Pure terms-gating decision:
 * a user is required to (re-)accept the Terms when the server's [currentVersion] is
 * non-empty AND differs from the [acceptedVersion] on their account (null = never accepted).
 */
object TermsRules {
    fun required(acceptedVersion: String?, currentVersion: String?): Boolean {
        val current = currentVersion?.trim().orEmpty()
        if (current.isEmpty()) return false
        // Both sides are trimmed, so "v2 " equals "v2". A null accepted version with a non-empty
        // current version returns true.
        return acceptedVersion?.trim() != current
    }
}

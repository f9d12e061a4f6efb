/*
 * Holds one installation's push registration (session, installation UUID, provider token and
 * revision), checks that the data is well formed, and compares two registrations by their binding
 * fields.
 */
package ru.garsario.garsario.core.update

import java.util.UUID

data class InstallationPushContext077(
    val session: InstallationSession077,
    val installationId: String,
    val providerToken: String,
    val providerRevision: Long,
) {
    /**
     * Returns false at the first failed check; a UUID parse exception also becomes false through
     * runCatching.
     */
    fun valid(): Boolean {
        // The provider token must be printable ASCII only.
        if (session.ownerKey.isBlank() || session.loginEpoch < 0L ||
            session.confirmationRevision <= 0L || session.bearer.isBlank() ||
            providerRevision <= 0L || providerToken.length !in 1..MAX_PROVIDER_TOKEN_LENGTH ||
            providerToken.any { it.code !in 32..126 }
        ) return false
        // The installation id must be a random (version 4, IETF variant) UUID in canonical form.
        val parsed = runCatching { UUID.fromString(installationId) }.getOrNull() ?: return false
        // Comparing against toString rejects uppercase or unpadded text that fromString would
        // still parse.
        return parsed.toString() == installationId && parsed.version() == 4 && parsed.variant() == 2
    }

    /**
     * Bearer and confirmationRevision are ignored, so a refreshed session with the same owner and
     * epoch counts as the same binding.
     */
    fun sameProviderBinding(other: InstallationPushContext077): Boolean =
        session.ownerKey == other.session.ownerKey &&
            session.loginEpoch == other.session.loginEpoch &&
            installationId == other.installationId &&
            providerRevision == other.providerRevision &&
            providerToken == other.providerToken

    /**
     * Replaces the data-class string so the token and bearer are left out of it.
     */
    override fun toString(): String = "InstallationPushContext077(redacted)"

    private companion object {
        const val MAX_PROVIDER_TOKEN_LENGTH = 512
    }
}

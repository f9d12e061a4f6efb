package ru.garsario.garsario.core.update

/**
 * Pairs a push context with its proof; equals and hashCode still compare the proof.
 */
data class InstallationPushReceipt077(
    val context: InstallationPushContext077,
    val proof: String,
) {
    // Keeps the proof out of string output.
    override fun toString(): String = "InstallationPushReceipt077(redacted)"
}

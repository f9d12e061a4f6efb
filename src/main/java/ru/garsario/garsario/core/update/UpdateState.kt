package ru.garsario.garsario.core.update

/**
 * Defaults describe the empty state: no update, no prompt, no VPN.
 */
data class UpdateState(
    /** Есть версия новее установленной. */
    val available: Boolean = false,
    val latest: AppVersionInfo? = null,
    /** Non-null, если есть что предложить. */
    val prompt: UpdatePrompt? = null,
    val vpn: Boolean = false,
)

/*
 * Holds the badge state, the subscription owner identity and a per-token visibility callback.
 */
package ru.garsario.garsario.ui.avatar

data class AvatarBadgeScope(
    val state: BadgeSnapshot,
    val subscriptionOwner: Any,
    val visible: (Any, String?, Boolean) -> Unit,
)

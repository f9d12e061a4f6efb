/*
 * Two actions a profile card can offer: write or call.
 */
package ru.garsario.garsario.feature.profile.ui

internal enum class CardAction {
    Write, Call
}

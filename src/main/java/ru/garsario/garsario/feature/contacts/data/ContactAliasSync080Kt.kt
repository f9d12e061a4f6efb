/*
 * A completion is accepted only if a current session exists with the captured session's owner and
 * credentials epoch.
 */
@file:JvmName("ContactAliasSync080Kt")

package ru.garsario.garsario.feature.contacts.data

internal fun acceptsContactAliasCompletion080(
    captured: ContactAliasSession080,
    current: ContactAliasSession080?,
): Boolean = current != null &&
    captured.ownerId == current.ownerId &&
    captured.credentials.epoch == current.credentials.epoch

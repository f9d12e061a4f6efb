/*
 * The outcomes that an InstallationResponse077 reply can carry in its result field.
 */
package ru.garsario.garsario.core.update

enum class InstallationResult077 { DISABLED, STALE, ACCEPTED, AUTH_WAIT, SUSPEND, INVALIDATE, RETRY }

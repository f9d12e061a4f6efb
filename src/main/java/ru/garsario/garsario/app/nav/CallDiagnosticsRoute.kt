/*
 * Argument-free serializable singleton identifying the call diagnostics destination for
 * navigation.
 */
package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

@Serializable data object CallDiagnosticsRoute

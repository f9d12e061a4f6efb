/*
 * Labels a call's voice path as direct, relayed or unknown.
 */
package ru.garsario.garsario.core.calls.engine

enum class VoicePath { Direct, Relay, Unknown }

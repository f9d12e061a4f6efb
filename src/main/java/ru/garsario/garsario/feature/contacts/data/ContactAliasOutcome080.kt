/*
 * Six outcome values, with no data or behaviour attached.
 */
package ru.garsario.garsario.feature.contacts.data

enum class ContactAliasOutcome080 { Off, Stale, Accepted, Conflict, Denied, Failed }

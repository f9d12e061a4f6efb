/*
 * Runs one sync pass: records permission, refreshes the store, optionally selects a source through
 * a ticket, then publishes through the collector if a collection ticket exists. The first step
 * that is not Accepted ends the pass with its outcome, and a missing selection ticket ends it with
 * Stale.
 */
package ru.garsario.garsario.feature.contacts.data

internal class ContactAliasSync080(
    private val store: ContactAliasStore080,
    private val hasPermission: () -> Boolean,
    private val collector: ContactAliasCollector080,
) {
    suspend fun run(selectSource: Boolean = false): ContactAliasOutcome080 {
        store.setPermission(hasPermission())
        val refreshed = store.refresh()
        if (refreshed != ContactAliasOutcome080.Accepted) return refreshed
        // Permission is checked again after refresh, and if it is lost the store records false.
        if (!hasPermission()) {
            store.setPermission(false)
            return ContactAliasOutcome080.Denied
        }
        if (selectSource) {
            val ticket = store.sourceSelectionTicket(userInitiated = true) ?: return ContactAliasOutcome080.Stale
            val selected = store.selectSource(ticket)
            if (selected != ContactAliasOutcome080.Accepted) return selected
        }
        if (store.collectionTicket() == null) return ContactAliasOutcome080.Accepted
        return collector.publish()
    }
}

package ru.garsario.garsario.core.update

/** Reports whether [ticket] still owns [journal] for the [current] foreground session. */
internal class InstallationJournalForegroundResponse(
    private val journal: InstallationJournal077,
    private val current: () -> Boolean,
    private val ticket: InstallationJournal077.State,
) : () -> Boolean {
    /**
     * Ownership is checked again on every call; nothing is cached.
     */
    override fun invoke(): Boolean =
        ForegroundOwnership.owns(journal = journal, current = current, ticket = ticket)
}

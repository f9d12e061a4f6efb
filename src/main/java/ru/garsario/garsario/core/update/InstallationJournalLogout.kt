/*
 * Deletes the installation journal only when its owner hash matches ownerKey, under the journal's
 * shared lock.
 */
package ru.garsario.garsario.core.update

import ru.garsario.garsario.feature.auth.data.SessionCleanupFence

internal suspend fun logout(
    fence: SessionCleanupFence?,
    journal: InstallationJournal077,
    ownerKey: String,
) {
    synchronized(InstallationJournal077.lock) {
        val clearActiveJournal = {
            if (journal.read()?.owner == InstallationJournal077.hash(ownerKey)) {
                journal.file.delete()
            }
        }
        // A fence, when present, runs the deletion.
        if (fence == null) clearActiveJournal() else fence.run(clearActiveJournal)
    }
}

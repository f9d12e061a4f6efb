package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.db.MessageRow

@Singleton
class ChatOutbox
@Inject
constructor(
    private val failures: OutboxFailures,
) : SessionHooks {

    // Usable as a plain guard; each call asks current again, so the answer can change between
    // checks.
    internal class AccountGuard(
        val owner: String?,
        val senderName: String,
        val epoch: Long,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        private val current: () -> Boolean,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
    }

    private suspend fun markFailed(
        row: MessageRow,
        text: String,
        current: AccountGuard,
    ) {
        // Stays false if the guarded block never runs or updates no rows, and that skips the
        // in-memory failure entry.
        var markedFailed = false
        // Order: DB write then in-memory; the in-memory failure is only set if the write happened.
        guardedTransaction084(current) {
            markedFailed = messageDao.markLocalFailed(row.id) > 0
        }
        if (markedFailed) {
            mutateCurrent084(current) { failures.set(row.id, text) }
        }
    }

}

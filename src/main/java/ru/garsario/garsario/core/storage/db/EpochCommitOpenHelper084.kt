/*
 * Wraps a SQLite open helper so that transactions started while a captured session epoch is bound
 * to the current thread are checked against the live epoch and visibility revision when they begin
 * and when they commit. A captured snapshot, installed as a coroutine context element, publishes a
 * Binding into a factory-wide ThreadLocal on every resume and restores the previous one on
 * suspend. Each wrapped Database keeps a per-thread stack of frames, one per open transaction, so
 * nested transactions inherit the binding of their parent. While any binding is in effect, raw
 * transaction-control SQL and yielding are rejected.
 */
package ru.garsario.garsario.core.storage.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import android.util.Pair
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import ru.garsario.garsario.core.api.TokenStorage

/**
 * Open-helper factory that ties SQLite transactions to a captured session epoch and
 * visibility revision. A captured snapshot is pinned to every coroutine resume; a stale
 * snapshot or an inactive job cancels the transaction at begin and commit.
 */
class EpochCommitOpenHelper084(
    private val tokens: TokenStorage,
    private val delegate: SupportSQLiteOpenHelper.Factory = FrameworkSQLiteOpenHelperFactory(),
    private val visibilityRevision: () -> Long = { 0L }
) : SupportSQLiteOpenHelper.Factory {

    // Binding of the coroutine currently running on this thread, or unset when no captured epoch
    // is resumed here; shared by every Database this factory creates.
    private val active = ThreadLocal<Binding>()

    override fun create(
        configuration: SupportSQLiteOpenHelper.Configuration
    ): SupportSQLiteOpenHelper {
        return Helper(delegate.create(configuration))
    }

    // Reads the epoch and the revision under the tokens lock so the pair comes from one moment and
    // cannot interleave with check or a guarded commit.
    fun capture(): CapturedEpoch {
        synchronized(tokens) {
            return CapturedEpoch(this, tokens.sessionEpoch, visibilityRevision())
        }
    }

    internal data class Binding(
        val captured: CapturedEpoch,
        val job: Job?
    )

    class CapturedEpoch(
        private val factory: EpochCommitOpenHelper084,
        val epoch: Long,
        val visibilityRevision: Long
    ) : AbstractCoroutineContextElement(Key), ThreadContextElement<Any?> {

        companion object Key : CoroutineContext.Key<CapturedEpoch>

        /**
         * Checks this snapshot against the live values on demand, reusing the job of whatever
         * binding is active on this thread; with no active binding the job part is skipped.
         */
        fun requireCurrent() = synchronized(factory.tokens) {
            val binding = Binding(
                this,
                factory.active.get()?.job
            )
            factory.check(binding)
        }

        /**
         * The returned previous binding becomes oldState in restoreThreadContext, so a nested
         * coroutine with a different capture hands the outer binding back on suspend.
         */
        override fun updateThreadContext(context: CoroutineContext): Any? {
            val previous = factory.active.get()
            factory.active.set(Binding(this, context[Job]))
            return previous
        }

        override fun restoreThreadContext(
            context: CoroutineContext,
            oldState: Any?
        ) {
            // A null oldState means nothing was bound before, so the ThreadLocal is removed rather
            // than set to null.
            val previous = oldState as? Binding
            if (previous == null) factory.active.remove() else factory.active.set(previous)
        }

        override fun toString() = "CapturedEpoch084(" +
            "epoch=$epoch," +
            "visibilityRevision=$visibilityRevision)"
    }

    // A null binding means an unguarded transaction and passes. Otherwise any change of epoch or
    // revision since capture, or a job that is no longer active, throws CancellationException.
    internal fun check(binding: Binding?) {
        if (binding == null) return
        if (tokens.sessionEpoch != binding.captured.epoch ||
            visibilityRevision() != binding.captured.visibilityRevision
        ) {
            throw CancellationException("stale_sqlite_epoch084")
        }
        binding.job?.let {
            if (!it.isActive) {
                throw CancellationException("stale_sqlite_epoch084")
            }
        }
    }

    private class Frame(val binding: Binding?)

    // Hands out wrapped databases in place of the delegate's own; all other helper calls pass
    // straight through.
    private inner class Helper(private val raw: SupportSQLiteOpenHelper) :
        SupportSQLiteOpenHelper {
        /**
         * Keyed by identity so the same raw database always maps to the same wrapper; a fresh
         * wrapper per access would lose the per-thread frame stack between begin and end.
         */
        private val wrapped = IdentityHashMap<SupportSQLiteDatabase, SupportSQLiteDatabase>()

        private fun wrap(database: SupportSQLiteDatabase): SupportSQLiteDatabase =
            synchronized(wrapped) {
                wrapped.getOrPut(database) { Database(database) }
            }

        override val writableDatabase: SupportSQLiteDatabase
            get() = wrap(raw.writableDatabase)

        override val readableDatabase: SupportSQLiteDatabase
            get() = wrap(raw.readableDatabase)

        override fun close() {
            try {
                raw.close()
            } finally {
                // Cleared even if the raw close throws, so a reopened raw database gets a new
                // wrapper with empty frame stacks.
                synchronized(wrapped) { wrapped.clear() }
            }
        }

        override val databaseName: String?
            get() = raw.databaseName

        override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
            raw.setWriteAheadLoggingEnabled(enabled)
        }
    }

    internal inner class Database(
        private val raw: SupportSQLiteDatabase
    ) : SupportSQLiteDatabase {

        /**
         * One stack per thread; each begin pushes a frame carrying the binding that guarded it,
         * and each endTransaction pops one.
         */
        private val frames = ThreadLocal<ArrayDeque<Frame>>()

        /**
         * True when a captured epoch is active on this thread or any enclosing transaction was
         * begun under one.
         */
        private fun guarded(): Boolean =
            active.get() != null || frames.get()?.any { it.binding != null } == true

        private fun begin(
            mode: Int,
            caller: SQLiteTransactionListener?
        ) {
            val stack = frames.get()
            // The innermost open transaction's binding; a nested begin with no active binding
            // inherits it, so inner work stays checked.
            val parent = stack?.lastOrNull()?.binding
            val current = active.get() ?: parent
            // A captured transaction may not nest inside a transaction that has no capture.
            if (current != null && !stack.isNullOrEmpty() &&
                stack.none { it.binding != null }
            ) {
                throw IllegalStateException("unguarded_sqlite_parent084")
            }
            // Only fully unguarded transactions pass the caller's listener through untouched.
            val listener = if (parent == null && current == null) {
                caller
            } else {
                object : SQLiteTransactionListener {
                    /**
                     * Checks run before and after the caller's callback because the callback may
                     * take time during which the epoch, revision or job can change.
                     */
                    override fun onBegin() = synchronized(tokens) {
                        check(parent)
                        check(current)
                        caller?.onBegin()
                        check(parent)
                        check(current)
                    }

                    /**
                     * Runs inside raw.endTransaction; when the stack is guarded that call already
                     * holds the tokens lock, so the epoch read here cannot race a capture on
                     * another thread.
                     */
                    override fun onCommit() {
                        check(parent)
                        check(current)
                        caller?.onCommit()
                        check(parent)
                        check(current)
                    }

                    /**
                     * Rollback is never blocked by the checks, so a stale transaction can still
                     * unwind.
                     */
                    override fun onRollback() = caller?.onRollback() ?: Unit
                }
            }
            // Mode 0 is exclusive, 1 is non-exclusive, and any other value is read-only.
            when (mode) {
                0 -> if (listener == null) {
                    raw.beginTransaction()
                } else {
                    raw.beginTransactionWithListener(listener)
                }
                1 -> if (listener == null) {
                    raw.beginTransactionNonExclusive()
                } else {
                    raw.beginTransactionWithListenerNonExclusive(listener)
                }
                else -> if (listener == null) {
                    raw.beginTransactionReadOnly()
                } else {
                    raw.beginTransactionWithListenerReadOnly(listener)
                }
            }
            // The frame is pushed only after the raw begin returns, so a begin that throws leaves
            // no frame for endTransaction to pop.
            frames.get()?.let { it.addLast(Frame(current)) }
                ?: run { frames.set(ArrayDeque<Frame>().apply {
                    addLast(Frame(current))
                }) }
        }

        override fun beginTransaction() = begin(0, null)
        override fun beginTransactionNonExclusive() = begin(1, null)
        override fun beginTransactionReadOnly() = begin(2, null)
        override fun beginTransactionWithListener(
            transactionListener: SQLiteTransactionListener
        ) = begin(0, transactionListener)
        override fun beginTransactionWithListenerNonExclusive(
            transactionListener: SQLiteTransactionListener
        ) = begin(1, transactionListener)
        override fun beginTransactionWithListenerReadOnly(
            transactionListener: SQLiteTransactionListener
        ) = begin(2, transactionListener)
        override fun endTransaction() {
            val stack = frames.get()
            // Computed before the raw call because the frame is popped afterwards.
            val guarded = stack?.any { it.binding != null } == true
            try {
                if (guarded) {
                    // Holding the tokens lock over the whole end keeps the onCommit checks and the
                    // actual commit together.
                    synchronized(tokens) { raw.endTransaction() }
                } else {
                    raw.endTransaction()
                }
            } finally {
                // Pops in finally so the stack stays aligned with the raw nesting even when the
                // end throws, and drops the ThreadLocal once the outermost transaction ends.
                if (!stack.isNullOrEmpty()) stack.removeLast()
                if (stack != null && stack.isEmpty()) frames.remove()
            }
        }

        override fun yieldIfContendedSafely(): Boolean {
            // Yielding ends and reopens the transaction inside the raw database, bypassing this
            // class's begin and end, so the frames and the commit checks would be skipped.
            if (guarded()) throw IllegalStateException("guarded_sqlite_yield084")
            return raw.yieldIfContendedSafely()
        }

        override fun yieldIfContendedSafely(
            sleepAfterYieldDelayMillis: Long
        ): Boolean {
            if (guarded()) throw IllegalStateException("guarded_sqlite_yield084")
            return raw.yieldIfContendedSafely(sleepAfterYieldDelayMillis)
        }

        internal fun checkSql(sql: String) {
            if (!guarded()) return
            val rest = sql
            var index = 0
            while (index < rest.length) {
                when {
                    rest[index].isWhitespace() || rest[index] == ';' ||
                        rest[index] == '\uFEFF' -> index++
                    rest.startsWith("--", index) -> {
                        index += 2
                        while (index < rest.length &&
                            rest[index] != '\n' && rest[index] != '\r'
                        ) {
                            index++
                        }
                    }
                    rest.startsWith("/*", index) -> {
                        val end = rest.indexOf("*/", index + 2)
                        if (end < 0) return
                        index = end + 2
                    }
                    else -> break
                }
            }
            var end = index
            // Only letters count, so the keyword stops at the first space, digit or punctuation
            // mark.
            while (end < rest.length && rest[end].isLetter()) end++
            val keyword = rest.substring(index, end).uppercase(java.util.Locale.ROOT)
            // Rejects these statements because they would open, commit or release transactions
            // outside the begin and end bookkeeping.
            if (keyword in setOf("BEGIN", "COMMIT", "END", "ROLLBACK", "SAVEPOINT", "RELEASE")) {
                throw IllegalStateException("guarded_sqlite_control084")
            }
        }

        override fun execSQL(sql: String) {
            checkSql(sql)
            raw.execSQL(sql)
        }

        override fun execSQL(
            sql: String,
            bindArgs: Array<out Any?>
        ) {
            checkSql(sql)
            raw.execSQL(sql, bindArgs)
        }

        override fun compileStatement(sql: String): SupportSQLiteStatement {
            checkSql(sql)
            val statement = raw.compileStatement(sql)
            // Re-checks at each execution, since the statement may run later under a different
            // binding from the one active when it was compiled.
            return object : SupportSQLiteStatement by statement {
                override fun execute() { checkSql(sql); statement.execute() }
                override fun executeInsert(): Long {
                    checkSql(sql); return statement.executeInsert()
                }
                override fun executeUpdateDelete(): Int {
                    checkSql(sql); return statement.executeUpdateDelete()
                }
                override fun simpleQueryForLong(): Long {
                    checkSql(sql); return statement.simpleQueryForLong()
                }
                override fun simpleQueryForString(): String? {
                    checkSql(sql); return statement.simpleQueryForString()
                }
            }
        }

        /**
         * Queries are screened too, because a raw query string could also carry a
         * transaction-control keyword.
         */
        override fun query(query: String): Cursor { checkSql(query); return raw.query(query) }
        override fun query(
            query: String,
            bindArgs: Array<out Any?>
        ): Cursor { checkSql(query); return raw.query(query, bindArgs) }
        override fun query(query: SupportSQLiteQuery): Cursor {
            checkSql(query.sql); return raw.query(query)
        }
        override fun query(
            query: SupportSQLiteQuery,
            cancellationSignal: CancellationSignal?
        ): Cursor {
            checkSql(query.sql); return raw.query(query, cancellationSignal)
        }
        override fun close() { raw.close() }
        /**
         * The remaining members forward directly; delete, insert and update take no free-form
         * statement keyword, so they are not screened.
         */
        override fun delete(
            table: String,
            whereClause: String?,
            whereArgs: Array<out Any?>?
        ): Int = raw.delete(table, whereClause, whereArgs)
        override fun disableWriteAheadLogging() = raw.disableWriteAheadLogging()
        override fun enableWriteAheadLogging(): Boolean = raw.enableWriteAheadLogging()
        override fun execPerConnectionSQL(sql: String, bindArgs: Array<out Any?>?) =
            raw.execPerConnectionSQL(sql, bindArgs)
        override val attachedDbs: List<Pair<String, String>>?
            get() = raw.attachedDbs
        override val maximumSize: Long
            get() = raw.maximumSize
        override var pageSize: Long
            get() = raw.pageSize
            set(value) { raw.pageSize = value }
        override val path: String?
            get() = raw.path
        override var version: Int
            get() = raw.version
            set(value) { raw.version = value }
        override fun inTransaction(): Boolean = raw.inTransaction()
        override fun insert(
            table: String,
            conflictAlgorithm: Int,
            values: ContentValues
        ): Long = raw.insert(table, conflictAlgorithm, values)
        override val isDatabaseIntegrityOk: Boolean
            get() = raw.isDatabaseIntegrityOk
        override val isDbLockedByCurrentThread: Boolean
            get() = raw.isDbLockedByCurrentThread
        override val isExecPerConnectionSQLSupported: Boolean
            get() = raw.isExecPerConnectionSQLSupported
        override val isOpen: Boolean
            get() = raw.isOpen
        override val isReadOnly: Boolean
            get() = raw.isReadOnly
        override val isWriteAheadLoggingEnabled: Boolean
            get() = raw.isWriteAheadLoggingEnabled
        override fun needUpgrade(newVersion: Int): Boolean = raw.needUpgrade(newVersion)
        override fun setForeignKeyConstraintsEnabled(enabled: Boolean) =
            raw.setForeignKeyConstraintsEnabled(enabled)
        override fun setLocale(locale: Locale) = raw.setLocale(locale)
        override fun setMaxSqlCacheSize(cacheSize: Int) = raw.setMaxSqlCacheSize(cacheSize)
        override fun setMaximumSize(numBytes: Long): Long = raw.setMaximumSize(numBytes)
        /**
         * Only marks success; the epoch checks happen in the listener when endTransaction commits.
         */
        override fun setTransactionSuccessful() = raw.setTransactionSuccessful()
        override fun update(
            table: String,
            conflictAlgorithm: Int,
            values: ContentValues,
            whereClause: String?,
            whereArgs: Array<out Any?>?
        ): Int = raw.update(table, conflictAlgorithm, values, whereClause, whereArgs)
    }
}

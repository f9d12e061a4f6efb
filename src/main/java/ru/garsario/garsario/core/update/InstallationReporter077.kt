/*
 * Reports this installation's status and clears it on logout, acting as a session hook. One
 * InstallationForeground077 core is built lazily under the instance lock from lambdas: a readiness
 * gate, session capture through AuthRepository, a status snapshot builder, and a sender that opens
 * an InstallationTransport077 for each report. beforeLocalDataWipe must run before wipeUserData,
 * because it records the owner key that logout then uses.
 */
package ru.garsario.garsario.core.update

import android.content.Context
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl.Companion.toHttpUrl
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.auth.data.captureInstallation077
import ru.garsario.garsario.feature.auth.data.installationOwnerKey077

@Singleton
class InstallationReporter077 @Inject constructor(@param:ApplicationContext private val context: Context, private val tokens: TokenStorage, private val auth: Lazy<AuthRepository>) : SessionHooks {
    /**
     * foreground is volatile because it is written without the lock, while cleanupOwner and first
     * are only read or written inside synchronized(this).
     */
    private var readiness:String?=null; @Volatile private var foreground=false; private var cleanupOwner:String?=null; private var first=true; private var core:InstallationForeground077?=null
    private fun installationCore() = synchronized(this){ core ?: InstallationForeground077(context, { val ready=readiness; if(ready!=null && foreground) ready else null }, { auth.get().captureInstallation077(tokens) }, { id-> InstallationStatus077.snapshot(context, id, 1L, "1.31.0", 283, "site".takeIf{it in setOf("site","play")} ?: "unknown") }, { session,snapshot,active -> InstallationTransport077("https://installations.example/api/".toHttpUrl(), { readiness !=null && foreground }).use { t->t.report({snapshot},{session.bearer},active) } }).also{core=it} }
    /**
     * Returns true only on the first call for the life of this singleton, so the first call gives
     * true and later calls give false.
     */
    fun onForeground(): Boolean { foreground=true; return synchronized(this){first.also{first=false}} }
    fun onBackground() { foreground=false }
    /**
     * Cancellation is rethrown so coroutine cancellation still propagates, and any other failure
     * is swallowed so a failed report never reaches the caller.
     */
    suspend fun refresh(launch:Boolean=false){ if(readiness==null || !foreground) return; try{ installationCore().foreground(launch) } catch(c:CancellationException){throw c} catch(_:Exception){} }
    override suspend fun beforeLocalDataWipe(retired: TokenSnapshot, ownerId: String) {
        // Remember the owner key before any user data disappears.
        val key = installationOwnerKey077(ownerId, retired.access)
        synchronized(this) { cleanupOwner = key }
    }
    override suspend fun wipeUserData() {
        val key = synchronized(this) { cleanupOwner } ?: return
        // The key is cleared only if it is still the one passed to logout, so a newer owner
        // recorded during logout is kept.
        try { installationCore().logout(key) } finally { synchronized(this) { if (cleanupOwner==key) cleanupOwner=null } }
    }
    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        val key = synchronized(this) { cleanupOwner } ?: return
        // The same guarded clear as above, but run inside the fence.
        try { installationCore().logout(key, fence) } finally { fence.run { synchronized(this@InstallationReporter077) { if (cleanupOwner==key) cleanupOwner=null } } }
    }
}

/*
 * Loads a contact preview for an attachment and keeps the results in memory. Sources are tried in
 * order: a local file, a per-owner private copy, a shared cached file, and finally a restricted
 * download. Loads with the same owner, URL and generation share one Flight mutex and so run one at
 * a time. Downloads are serialized by networkMutex, while disk copies and clear are serialized by
 * diskMutex. clear bumps the generation, so a load started before it drops its result at its next
 * check. The allowed and fence callbacks from the caller gate each step.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.attach.SelectedContact103

internal class ContactPreviewReader103(client: OkHttpClient, private val origin: HttpUrl, private val fileCache: File? = null, private val privateCache: File? = null) {
    /**
     * Redirects are off, so remote only reads the exact URL it validated; callTimeout caps each
     * call at 5 seconds.
     */
    private val http = client.newBuilder().followRedirects(false).followSslRedirects(false).callTimeout(5, TimeUnit.SECONDS).build()
    private data class Entry(val value: ContactPreview103?, val expires: Long)
    private data class FlightKey(val owner: String, val url: String, val generation: Long)
    private class Flight { var users = 0; val mutex = Mutex() }
    private var generation = 0L
    /**
     * Access order makes keys.first() the least recently used entry; guarded by state.
     */
    private val cache = LinkedHashMap<String, Entry>(64, 0.75f, true)
    private val state = Any()
    private val flights = hashMapOf<FlightKey, Flight>()
    private val networkMutex = Mutex()
    private val diskMutex = Mutex()

    private fun current(captured: Long): Boolean = synchronized(state) { generation == captured }

    suspend fun load(att: Attachment, owner: String = "synthetic", allowed: () -> Boolean = { true }, fence: (() -> Unit) -> Boolean = { it(); true }): ContactPreview103? = withContext(Dispatchers.IO) {
        // A known size must be 1..16384, so 16385 is rejected; a null size passes.
        if (!isContactAttachment103(att) || (att.size != null && (1 > att.size || att.size >= 16385))) return@withContext null
        if (!allowed()) return@withContext null
        val key: FlightKey; val flight: Flight
        // The generation is part of the key, so loads after a clear get a fresh Flight; users
        // counts sharers so the finally removes the Flight when the last one leaves.
        synchronized(state) { key = FlightKey(owner, att.url, generation); flight = flights.getOrPut(key) { Flight() }; flight.users++ }
        try { flight.mutex.withLock {
            if (!allowed() || !current(key.generation)) return@withLock null
            val priv = privateCache?.let { File(File(it, contactCacheHash103(owner)), contactCacheHash103(att.url) + ".vcf") }
            val file = (att.localPath?.let(::File) ?: priv?.takeIf(File::isFile) ?: cachedContactFile103(fileCache, att))
            // Length and modification time in the stamp make a changed file miss the memory cache.
            val stamp = file?.let { "${att.url}|${it.length()}|${it.lastModified()}" } ?: "${att.url}|${att.size}"
            val cacheKey = owner + "|" + stamp
            // A hit also returns a cached null, so recent failures aren't retried.
            synchronized(state) { cache[cacheKey]?.takeIf { it.expires > System.nanoTime() } }?.let { return@withLock it.value.takeIf { allowed() && current(key.generation) } }
            // The network is only asked when no local file exists; a failed read or download counts as no preview
            val parsed = try {
                // Empty or oversize files give null without being opened.
                if (file != null) file.takeIf { it.length() in 1..16384L }?.let { FileInputStream(it).use(::readContactPreview103) }
                else networkMutex.withLock { if (allowed() && current(key.generation)) remote(att) else null }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            if (!allowed() || !current(key.generation)) return@withLock null
            // Only previews read from a shared file or the network are copied into the owner's
            // private cache.
            if (parsed != null && att.localPath == null && priv != null && file != priv) {
                // Errors while copying to the private cache are ignored; a stale generation or a refused fence drops the result
                val keep = try { diskMutex.withLock { current(key.generation) && fence {
                    // Writing to a .part file and renaming keeps half-written vCards out of priv.
                    priv.parentFile?.mkdirs(); val tmp = File(priv.path + ".part")
                    try { tmp.writeText(SelectedContact103(parsed.name, parsed.phone).vcard(), Charsets.UTF_8)
                        if (!tmp.renameTo(priv)) tmp.delete()
                        // Only the 64 newest .vcf files per owner directory are kept.
                        priv.parentFile?.listFiles()?.filterTo(mutableListOf()) { it.isFile && it.extension == "vcf" }?.sortedByDescending { it.lastModified() }?.drop(64)?.forEach(File::delete)
                    } finally { tmp.delete() }
                } } } catch (e: CancellationException) { throw e } catch (e: Exception) { true }
                if (!keep) return@withLock null
            }
            // The result is only returned when the fence really stored it for the current generation
            var stored = false
            if (allowed() && fence { synchronized(state) { if (generation == key.generation) {
                // Expired entries are purged first, then least recently used ones beyond 64; null
                // results live 30 s (30_000_000_000 ns), while previews stay until evicted or
                // cleared.
                val now = System.nanoTime(); cache.values.removeAll { it.expires <= now }; cache[cacheKey] = Entry(parsed, if (parsed == null) now + 30_000_000_000L else Long.MAX_VALUE); while (cache.size > 64) cache.remove(cache.keys.first()); stored = true }
            } } && stored && allowed() && current(key.generation)) parsed else null
        } } finally { synchronized(state) { if (--flight.users == 0) flights.remove(key) } }
    }

    /**
     * Under diskMutex it can't interleave with a copy; a null owner deletes the whole private
     * cache, otherwise only that owner's hashed directory, and the fence result is returned.
     */
    suspend fun clear(owner: String?, fence: (() -> Unit) -> Boolean = { it(); true }): Boolean = withContext(Dispatchers.IO) { diskMutex.withLock { fence { synchronized(state) { generation++; cache.clear() }; if (owner == null) privateCache?.deleteRecursively() else privateCache?.let { File(it, contactCacheHash103(owner)).deleteRecursively() } } } }

    @Throws(IOException::class)
    private fun remote(att: Attachment): ContactPreview103? {
        val url = AppConfig.mediaUrl(att.url)?.toHttpUrlOrNull() ?: return null
        // The URL must match the origin's scheme, host and port, lie under /uploads/ and carry no
        // user info.
        if (url.scheme != origin.scheme || url.host != origin.host || url.port != origin.port || !url.encodedPath.startsWith("/uploads/") || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        return http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful || checkNotNull(response.body).contentLength() > 16384) return null
            checkNotNull(response.body).byteStream().use(::readContactPreview103)
        }
    }
}

/*
 * Each load binds to an Owner snapshot of user id and token epoch, read under the tokens lock. The
 * reader gets a check of that snapshot plus a commit wrapper that re-checks it. Once an epoch is
 * retired, owner() rejects it, so loads begun under that epoch stop committing and return null.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import android.content.Context
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * Loads contact previews for the signed-in owner and drops results once that owner or token epoch changes.
 */
@Singleton
class ContactPreviewLoader103 @Inject constructor(
    @ApplicationContext context: Context,
    @Named("bare") client: OkHttpClient,
    private val tokens: TokenStorage,
    private val auth: Lazy<AuthRepository>,
) {
    /**
     * Data class equality covers both fields, so the same user after a token change counts as a
     * different owner.
     */
    private data class Owner(val id: String, val epoch: Long)

    private val retired = ConcurrentHashMap.newKeySet<Long>()
    private val loader = ContactPreviewReader103(
        client,
        "https://app.example".toHttpUrl(),
        File(context.cacheDir, "media_files"),
        File(context.cacheDir, "contact_previews103"),
    )

    /**
     * The commit wrapper in load calls this while it already holds the same lock, which works
     * because JVM monitors are reentrant.
     */
    private fun owner(): Owner? = synchronized(tokens) {
        val state = auth.get().state.value
        val token = tokens.snapshot()
        val id = state.user?.id?.takeIf(String::isNotBlank)
        /**
         * Example: Authenticated as "u1" at epoch 7 gives Owner("u1", 7), and after retire(7) the
         * same state gives null.
         */
        if (state.status != AuthStatus.Authenticated || token.access == null || id == null ||
            token.epoch in retired
        ) null else Owner(id, token.epoch)
    }

    internal suspend fun load(att: Attachment): ContactPreview103? {
        val owner = owner() ?: return null
        return loader.load(att, owner.id, { owner() == owner }) { action ->
            // Runs the action only while the same owner is still current.
            synchronized(tokens) { if (owner() != owner) false else { action(); true } }
        }?.takeIf { owner() == owner }
    }

    internal fun retire(epoch: Long) { retired += epoch }

    internal fun retireCurrent() { owner()?.epoch?.let(::retire) }

    internal suspend fun clear(fence: SessionCleanupFence) {
        loader.clear(null, fence::run)
    }
}

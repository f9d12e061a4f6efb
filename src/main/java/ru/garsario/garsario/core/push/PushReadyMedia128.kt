package ru.garsario.garsario.core.push

import android.content.Context
import coil3.SingletonImageLoader
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import okhttp3.OkHttpClient
import ru.garsario.garsario.core.api.AuthHeaderInterceptor
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.storage.MediaAutoDownloadSettings090
import ru.garsario.garsario.core.storage.MediaKind090
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaCache090
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaCacheStore090
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaDownloads090
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaHttp090
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.cache.trustedMediaUrl090
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent

/**
 * Reports whether the audio and image attachments that the auto-download policy would fetch are
 * already cached, within a time budget.
 */
@Singleton
class PushReadyMedia128 internal constructor(
    private val downloads: AutoMediaDownloads090,
    private val cache: AutoMediaCache090,
    private val policy: suspend () -> MediaAutoDownloadSettings090,
    private val resolve: (String) -> String?,
    private val measureVoice: suspend (String, Long, Long, () -> Boolean) -> Long?,
    private val messageAllowed: (ChatMessage) -> Boolean = { _ -> true }
) {
    @Inject
    constructor(
        @ApplicationContext context: Context,
        downloads: AutoMediaDownloads090,
        settings: LocalSettings,
        player: ChatPlayerCache,
        @Named("bare") http: OkHttpClient,
        tokens: TokenStorage,
        hidden: ReportedContent
    ) : this(
        downloads,
        AutoMediaCacheStore090(player) {
            SingletonImageLoader.get(context).diskCache
        },
        settings::mediaAutoDownloadSnapshot,
        { trustedMediaUrl090(it) },
        { url, limit, epoch, current ->
            AutoMediaHttp090(
                http,
                File(context.cacheDir, "auto_media090"),
                metadataHttp = http.newBuilder()
                    .addInterceptor(AuthHeaderInterceptor(tokens))
                    .build()
            ).voiceSize123(url, limit, epoch, current)
        },
        { message -> !hidden.isHidden(ReportTargetType.Message, message.id) }
    )

    // A single rejected message fails the whole list; the default filter accepts every message.
    internal fun allowed(messages: List<ChatMessage>): Boolean =
        messages.all(messageAllowed)

    internal suspend fun ready(
        messages: List<ChatMessage>,
        epoch: Long,
        current: () -> Boolean,
        budgetMs: Long = 8_000L
    ): Boolean {
        // A budget of zero or less returns false at once, and running past the budget also yields
        // false.
        if (budgetMs <= 0L) return false
        return withTimeoutOrNull(budgetMs) {
            if (!current() || !allowed(messages)) return@withTimeoutOrNull false
            val supported = messages.any { message ->
                message.attachments.any { it.kind in setOf("audio", "image") }
            }
            // With no audio or image attachments there is nothing to wait for, so only currency
            // decides.
            if (!supported) return@withTimeoutOrNull current()
            val settings = policy()
            // Waits up to 1 s for the downloads' policy to match this snapshot and for the network
            // to be known, unless every auto-download mode is off.
            withTimeoutOrNull(1_000L) {
                combine(downloads.policy, downloads.network) { policy, network ->
                    policy to network
                }.first {
                    it.first == settings &&
                        (it.second != null || !settings.wifi.enabled && !settings.mobile.enabled && !settings.roaming.enabled)
                }
            } ?: return@withTimeoutOrNull false
            val measuredVoices = LinkedHashMap<String, Long>()
            // Re-check whenever download state, cache, policy or network changes.
            merge(
                downloads.state.map { },
                downloads.cacheRevision.map { },
                downloads.policy.map { },
                downloads.network.map { }
            ).first {
                // Stops waiting once the epoch is stale; the final current() check then returns
                // false.
                if (!current()) return@first true
                val settings = policy()
                val network = downloads.network.value
                // Only the first 40 messages and 4 attachments of each are checked.
                messages.asSequence()
                    .take(40)
                    .flatMap { message -> message.attachments.asSequence().take(4) }
                    .all { attachment ->
                        val kind = when (attachment.kind) {
                            "audio" -> MediaKind090.Voice
                            "image" -> MediaKind090.Photo
                            else -> return@all true
                        }
                        val url = resolve(attachment.url) ?: return@all true
                        var size = attachment.size
                        // Probing with size 1 checks whether a voice would be fetched at all
                        // before paying to measure its unknown size.
                        if (size == null && kind == MediaKind090.Voice &&
                            settings.eligible(network, kind, 1L)
                        ) {
                            // Sizes are remembered per URL for this call; a failed measurement
                            // keeps waiting and retries on the next change.
                            size = measuredVoices[url] ?: run {
                                measureVoice(
                                    url,
                                    settings.policy(network!!).maxBytes.toLong(),
                                    epoch,
                                    current
                                )?.also { measuredVoices[url] = it } ?: return@first false
                            }
                        }
                        // An attachment the policy would not fetch never blocks readiness;
                        // otherwise it must be cached at its size.
                        !settings.eligible(network, kind, size) ||
                            cache.contains(kind, url, size!!)
                    }
            }
            current()
        } ?: false
    }
}

/*
 * Keeps the device's dynamic share shortcuts in step with the user's top chats. start launches one
 * long-lived collector that merges the chat list, the signed-in user id and local contact names,
 * then waits for a quiet period before calling publish. publish ranks chats by the user's own
 * recent sending, builds one shortcut per chosen chat through build and letterIcon, and replaces
 * the whole dynamic set. lastKey is shared between publish and the logout hooks: publish uses it
 * to skip unchanged lists, and cleanup resets it so the next sign-in publishes again.
 */
package ru.garsario.garsario.feature.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log

import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import ru.garsario.garsario.MainActivity
import ru.garsario.garsario.core.push.NotificationAvatars
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.chat.recipientWithLocalName
import ru.garsario.garsario.feature.chats.ui.list.avatarNameParts
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.ui.avatar.avatarInitials

/**
 * Динамические ShareTarget-ярлыки на верхних чатах. Наблюдает поток чатов
 * вместе с текущим пользователем и локальными именами контактов, дебаунс 3с,
 * дедуп списка (id+title+avatarUrl) — повторно не публикуем.
 *
 * Активность считается ЛОКАЛЬНО за `WINDOW_MS` по собственным сообщениям
 * (ShareRanking).
 *
 * Очистка — в `wipeUserData` (SessionHooks): рекомендации шаринга не должны
 * переживать выход.
 */
@Singleton
class ShareShortcuts @Inject constructor(
    @ApplicationContext private val context: Context,
    private val chatList: ChatListRepository,
    private val dao: MessagesDao,
    private val avatars: NotificationAvatars,
    private val contactNames: dagger.Lazy<ContactNames>,
    private val auth: dagger.Lazy<AuthRepository>,
    private val scope: CoroutineScope,
) : SessionHooks {

    @Volatile private var lastKey: String? = null
    /**
     * Guards start so that later calls do not launch a second collector.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // Reducing auth state to the user id and dropping repeats means auth changes that keep
            // the same user do not re-trigger the pipeline.
            val here = auth.get().state.map { it.user?.id }.distinctUntilChanged()
            combine(chatList.chats, here, contactNames.get().names) { list, me, names ->
                list.map { recipientWithLocalName(it, names) } to me
            }
                .debounce(DEBOUNCE_MS)
                .collect { (list, me) ->
                    if (me == null) return@collect
                    // Any failure in ranking, icon loading or publishing is logged by exception
                    // class only and swallowed, so the collector survives and lastKey stays
                    // unchanged for a retry on the next emission.
                    runCatching { publish(list, me) }.onFailure {
                        Log.d(TAG, "ярлыки: ${it.javaClass.simpleName}")
                    }
                }
        }
    }

    private suspend fun publish(chats: List<ChatSummary>, me: String) {
        // Only the user's own messages newer than this cutoff feed the ranking.
        val since = System.currentTimeMillis() - WINDOW_MS
        // Activity rows are keyed by chat id; if two rows share a chatId, associate keeps the
        // later one.
        val myChatActivity = dao.myActivity(me, since).associate {
            it.chatId to MyChatActivity(it.chatId, it.mine, it.lastMineAt)
        }
        val min = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context)
        // The launcher's limit is clamped to 1..8, so a reported 4 gives 4, 15 gives 8 and 0 gives
        // 1.
        val maxShortcuts = min.coerceIn(1, MAX_SHORTCUTS)
        val shown = ShareRanking.shortcutTargets(chats, myChatActivity, maxShortcuts)
        // The key covers only id, title and avatar URL in rank order, so a reordering republishes
        // but changes to other chat fields do not.
        val key = shown.joinToString("|") { "${it.id}:${it.title}:${it.avatarUrl}" }
        if (key == lastKey) return

        val shortcuts = shown.mapIndexed { rank, c -> build(c, rank) }
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
        // Set only after setDynamicShortcuts returns, so a thrown error leaves the old key and the
        // list is tried again.
        lastKey = key
    }

    private suspend fun build(c: ChatSummary, rank: Int): ShortcutInfoCompat {
        val name = c.title?.takeIf { it.isNotBlank() } ?: "Чат"
        // When the avatar cannot be loaded, the drawn initials icon is used instead.
        val icon = avatars.load(c.avatarUrl)
            ?.let { IconCompat.createWithBitmap(it) }
            ?: IconCompat.createWithBitmap(letterIcon(name))

        // Ярлык открывает чат в MainActivity.
        val open = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("type", "message")
            .putExtra("chatId", c.id)
            .putExtra("xion_chat_title", name)
            .putExtra("xion_tap", true) // маркер тапа
        // The id is derived from the chat id, so republishing updates the same shortcut rather
        // than adding a new one.
        val b = ShortcutInfoCompat.Builder(context, "chat:${c.id}")
            .setShortLabel(name.take(SHORT_LABEL_MAX))
            .setLongLabel(name)
            .setIcon(icon)
            .setIntent(open)
            .setRank(rank)
            .setLongLived(true)
            .setLocusId(LocusIdCompat(c.id))
            .setCategories(setOf(SHARE_CATEGORY))

        // Для личных чатов — Person; ключ = peerId, иначе id чата.
        if (c.isDirect) {
            // The Person key uses peerId when present and otherwise falls back to the chat id.
            b.setPerson(
                Person.Builder()
                    .setName(name)
                    .setKey(c.peerId ?: c.id)
                    .build(),
            )
        }
        return b.build()
    }

    // Запасная иконка: инициалы из заголовка в цветном круге.
    private fun letterIcon(title: String): Bitmap {
        val (name, surname) = avatarNameParts(title)
        // Arguments go surname first, then name, which is the reverse of the destructuring order.
        val letter = avatarInitials(surname, name)
        val size = 192
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Masking the sign bit makes the hash non-negative, so the modulo yields an index from
            // 0 to 7 and a given title always gets the same colour.
            color = PALETTE[(title.hashCode() and 0x7FFF_FFFF) % PALETTE.size]
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg)
        val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.38f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // Ascent is negative and descent positive, so subtracting half their sum puts the glyphs'
        // visual centre on the circle's centre.
        val y = size / 2f - (fg.descent() + fg.ascent()) / 2f
        canvas.drawText(letter, size / 2f, y, fg)
        return bmp
    }

    // Очистка на выходах — SessionHooks.
    override suspend fun wipeUserData() = clearForLogout()

    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        // The cleanup runs inside the fence supplied by the session code.
        fence.run { clearForLogout() }
    }

    private fun clearForLogout() {
        lastKey = null
        // A failure to remove shortcuts is ignored; lastKey has already been reset, so the next
        // publish is not skipped.
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(context) }
    }

    companion object {
        private const val TAG = "XionShare"

        /** Категория ShareTarget-ярлыков. */
        const val SHARE_CATEGORY = "ru.garsario.garsario.category.SHARE_TARGET"

        // Верхний предел числа публикуемых ярлыков.
        private const val MAX_SHORTCUTS = 8
        /**
         * Short labels are cut to this length, while the long label keeps the full name.
         */
        private const val SHORT_LABEL_MAX = 25 // лимит short_label
        private const val DEBOUNCE_MS = 3_000L

        // Окно учёта собственной активности — 60 дней.
        private const val WINDOW_MS = 5_184_000_000L

        // Палитра фона запасной иконки (индекс по хешу заголовка).
        private val PALETTE = intArrayOf(
            0xFF5C6BC0.toInt(), 0xFF26A69A.toInt(), 0xFFEF6C00.toInt(), 0xFF8D6E63.toInt(),
            0xFFAB47BC.toInt(), 0xFF42A5F5.toInt(), 0xFF66BB6A.toInt(), 0xFFEC407A.toInt(),
        )
    }
}

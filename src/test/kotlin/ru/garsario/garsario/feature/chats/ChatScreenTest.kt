/*
 * Drives MainActivity's chat screen under Robolectric as the admin against the stub server held by
 * the class rule, while a Peer account writes and reads the same direct chat through the app's
 * Retrofit interfaces. Each test builds its Peer before opening the app, because constructing a
 * Peer registers the account and creates the chat that openChatWith then finds by name in A's
 * list. Inside that block, helpers type and send text, long-press the server's copy of a message
 * and pick from its sheet (actOn), or answer the activity an attach-sheet item starts with a
 * content Uri (attachThrough, pickPicture). Every wait goes through waitFor, which idles the main
 * looper on each poll; assertions read back what the Peer's API returns. One test drives the voice
 * player and its service directly through the Hilt entry point, without opening the chat screen.
 */
package ru.garsario.garsario.feature.chats

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.EntryPoints
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.net.originDataSource133
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.ui.games.ChatGamesApi
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlaybackService
import ru.garsario.garsario.feature.safety.data.SafetyApi
import ru.garsario.garsario.feature.users.data.UsersApi
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.StubUser
import ru.garsario.garsario.testing.pictureUri

/**
 * D2–D6, D10, D12, D13, D14, D17, D18, D20, D23, B9: A (admin) drives MainActivity's chat screen; B acts through the app's own Retrofit
 * APIs with a session of their own and reads what reached the chat. A's photo is a content Uri handed
 * to the attach sheet's picker as its result and sent from the photo editor; the game's rules are the stub's own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    /**
     * An empty rule: the activity is started by ActivityScenario in openChatWith, and the rule
     * only queries the Compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** B: a new account with its own access token, talking through the app's API interfaces. */
    private class Peer(login: String, phone: String) {
        // Empty until the register call in chatId's initializer returns; the interceptor reads it
        // on every request, so only later calls carry B's token.
        private var token = ""
        val retrofit: Retrofit = NetworkModule.provideRetrofit(
            NetworkModule.provideBareClient().newBuilder().addInterceptor { chain ->
                val request = chain.request().newBuilder().removeHeader("X-Xion-No-Auth")
                if (chain.request().header("X-Xion-No-Auth") == null) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }.build(),
            NetworkModule.provideApiPrefix(),
        )
        // Property initializers run in declaration order, so retrofit and chats exist before
        // chatId's block below uses them.
        val chats: ChatsApi = retrofit.create(ChatsApi::class.java)
        // Runs in the constructor. Registering stores B's access token, then B searches for the
        // admin and opens a direct chat with them, and the chat's id is kept. A's list later shows
        // this chat under B's name.
        val chatId: String = runBlocking {
            token = retrofit.create(AuthApi::class.java).register(buildJsonObject {
                put("phone", phone); put("firstName", login.replaceFirstChar { it.uppercase() })
                put("lastName", "Тестов"); put("password", "secret12"); put("login", login)
            }).accessToken
            // single() makes construction fail unless the search returns exactly one user.
            val admin = retrofit.create(UsersApi::class.java).search("admin").single()["id"]!!.jsonPrimitive.content
            chats.createDirect(buildJsonObject { put("userId", admin) })["id"]!!.jsonPrimitive.content
        }

        // Each call fetches the chat's messages from the server afresh, so waitFor conditions
        // built on it see new state on every poll.
        fun messages(): List<JsonObject> = runBlocking { chats.messages(chatId) }
        // Null both when no message has this exact text and when more than one has it.
        fun message(text: String): JsonObject? = messages().singleOrNull { it.text() == text }
        // Flattens every message's attachments in message order; the !! requires each message to
        // carry an attachments array, even an empty one.
        fun attachments(): List<JsonObject> = messages().flatMap { m -> m["attachments"]!!.jsonArray.map { it.jsonObject } }
    }

    /** Waits for [condition]; Robolectric's main looper is run on the way, as a device runs it all along. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Matches text anywhere inside a node's text, so a message preview or a longer label also
     * counts as shown.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Signs A in from the launcher and opens the direct chat with B from the chats list. */
    private fun openChatWith(name: String, run: (ActivityScenario<Activity>) -> Unit) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The app is started from its launcher intent as a user would start it; use closes the
        // scenario once run returns, so each test's activity ends with its block.
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { scenario ->
            waitFor { shown("Войти") }
            compose.onNode(hasSetTextAction() and hasText("Телефон или логин")).performTextInput("admin")
            compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("admin12345")
            compose.onNodeWithText("Войти").performClick()
            // Waits until B's chat appears in A's list after signing in.
            waitFor { shown(name) }
            // The first clickable node that contains the name is taken, since the row's text holds
            // more than the name.
            compose.onAllNodes(hasText(name, substring = true) and hasClickAction())[0].performClick()
            // The message field appearing is the sign that the chat screen is open.
            waitFor { compose.onAllNodes(hasContentDescription("Сообщение")).fetchSemanticsNodes().isNotEmpty() }
            // Hands the scenario on so tests can reach the activity, for example to answer a
            // picker or press back.
            run(scenario)
        }
    }

    private fun send(text: String) {
        // The field is told apart from other text inputs by its description.
        compose.onNode(hasSetTextAction() and hasContentDescription("Сообщение")).performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    private fun actOn(text: String, action: String) {
        // A message of mine still «отправляется» is the app's own copy, whose sheet is an unsent message's: the server's copy is pressed.
        val message = hasText(text) and hasClickAction() and !hasText("отправляется")
        // Waits until the server's copy has arrived, because an unsent copy alone would never
        // match.
        waitFor { compose.onAllNodes(message).fetchSemanticsNodes().isNotEmpty() }
        // Long-press is sent as a semantics action rather than a gesture, so it works wherever the
        // bubble sits.
        compose.onAllNodes(message)[0].performSemanticsAction(SemanticsActions.OnLongClick)
        // Waits until the requested action shows in the sheet.
        waitFor { shown(action) }
        // Long sheets run past the screen's bottom: the item is clicked by its action, as a screen reader does.
        compose.onAllNodes(hasText(action) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun messagesFromAReachB() {
        val b = Peer("bob", "+70000000002")
        openChatWith("Bob Тестов") { scenario ->
            // B's own message reaches A's open chat live, and goes when B deletes it.
            val mine = runBlocking { b.chats.send(b.chatId, buildJsonObject { put("text", "Как дела?") }) }
            waitFor { shown("Как дела?") }
            // Deleted by the server id returned from send.
            runBlocking { b.chats.delete(b.chatId, mine.id()) }
            waitFor { !shown("Как дела?") }

            send("Привет, Боб")
            waitFor { b.message("Привет, Боб") != null }
            // Kept for its id, which the reply and the final check compare against.
            val first = b.message("Привет, Боб")!!

            actOn("Привет, Боб", "👍")
            // The server keeps reactions as an object keyed by the emoji.
            waitFor { b.message("Привет, Боб")!!["reactions"]!!.jsonObject.containsKey("👍") }

            actOn("Привет, Боб", "Ответить")
            send("Это ответ")
            waitFor { b.message("Это ответ") != null }
            // The reply must point at the first message's server id.
            assertEquals(first.id(), b.message("Это ответ")!!["replyToId"]!!.jsonPrimitive.content)

            actOn("Это ответ", "Изменить")
            // Replaces the field's whole text, which the edit pre-filled.
            compose.onNode(hasSetTextAction() and hasContentDescription("Сообщение")).performTextReplacement("Ответ исправлен")
            compose.onNodeWithContentDescription("Сохранить").performClick()
            // editedAt is checked to be a string, so a missing or null value keeps the wait going.
            waitFor { (b.message("Ответ исправлен")?.get("editedAt") as? JsonPrimitive)?.isString == true }
            // Editing keeps the reply link.
            assertEquals(first.id(), b.message("Ответ исправлен")!!["replyToId"]!!.jsonPrimitive.content)

            pickPicture(scenario, "pick.png")
            sendFromEditor()
            waitFor {
                // Any message with an image attachment ends the wait; the photo carries no text,
                // so message() can't find it.
                b.messages().any { m -> m["attachments"]!!.jsonArray.any { it.jsonObject["kind"]!!.jsonPrimitive.content == "image" } }
            }

            actOn("Ответ исправлен", "Удалить")
            waitFor { shown("Удалить сообщение?") }
            // Takes the first clickable node labelled with the word alone, which is the dialog's
            // confirm button once the dialog is shown.
            compose.onAllNodes(hasText("Удалить") and hasClickAction())[0].performClick()
            waitFor { b.message("Ответ исправлен") == null }
            // Deleting the reply leaves the message it answered in place, under the same id.
            assertEquals(first.id(), b.message("Привет, Боб")!!.id())
        }
    }

    /** Taps the attach sheet's [item] and answers the activity it started with [uri]; returns that activity's intent. */
    private fun attachThrough(scenario: ActivityScenario<Activity>, item: String, uri: Uri): Intent {
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        waitFor { shown(item) }
        compose.onNodeWithText(item).performClick()
        // Lets the tap start its activity before the shadow is asked for it.
        compose.waitForIdle()
        lateinit var started: Intent
        // onActivity runs the block synchronously on the main thread, so started is set before it
        // is returned.
        scenario.onActivity { activity ->
            started = shadowOf(activity).nextStartedActivityForResult.intent
            // Delivers RESULT_OK with the Uri as data, as a picker or camera app would, to the
            // request the app made.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        }
        return started
    }

    /** Picks a 40×30 picture from the attach sheet's «Фото и видео» and waits for the photo editor. */
    private fun pickPicture(scenario: ActivityScenario<Activity>, name: String) {
        attachThrough(scenario, "Фото и видео", pictureUri(ApplicationProvider.getApplicationContext(), name, "png"))
        // The editor's crop control appearing is the sign the editor has opened with the picture.
        waitFor { compose.onAllNodes(hasContentDescription("Обрезать и повернуть")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The editor's send button shares the chat bar's description; requiring a dialog ancestor
     * picks the editor's.
     */
    private fun sendFromEditor() = compose.onNode(hasContentDescription("Отправить") and hasAnyAncestor(isDialog())).performClick()

    /**
     * Native graphics mode makes bitmaps real, so BitmapFactory below can read the size of the
     * file B downloads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoTurnedInTheEditorReachesBTurned() {
        val b = Peer("dora", "+70000000004")
        openChatWith("Dora Тестов") { scenario ->
            pickPicture(scenario, "turn.png")
            compose.onNodeWithContentDescription("Обрезать и повернуть").performClick()
            compose.onNodeWithContentDescription("Повернуть на 90°").performClick()
            compose.onNodeWithText("Готово").performClick()
            compose.onNode(hasSetTextAction() and hasContentDescription("Добавить подпись…")).performTextInput("Повёрнуто")
            sendFromEditor()
            // Null until the chat holds exactly one attachment; the singleOrNull also fails the
            // later !! if a second one arrives.
            fun image() = b.messages().flatMap { it["attachments"]!!.jsonArray }.singleOrNull()?.jsonObject
            waitFor { image() != null }
            // The caption typed in the editor becomes the text of the message that carries the
            // image.
            assertEquals("Повёрнуто", b.messages().single { it["attachments"]!!.jsonArray.isNotEmpty() }.text())
            val url = AppConfig.mediaUrl(image()!!["url"]!!.jsonPrimitive.content)!!
            // Downloads the stored file with a bare client from the media URL built out of the
            // attachment's url field.
            val bytes = NetworkModule.provideBareClient().newCall(Request.Builder().url(url).header("Connection", "close").build())
                .execute().use { it.body!!.bytes() }
            // inJustDecodeBounds makes the decode fill only outWidth and outHeight without
            // building a bitmap.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The picked picture is 40 wide and 30 high; turned 90° it must reach B as 30 wide and
            // 40 high.
            assertEquals(30 to 40, bounds.outWidth to bounds.outHeight)
        }
    }

    /** D20: the viewer's «Переслать» sends the photo to the chat A picks in «Переслать в…», not to the first one offered. */
    @Test
    fun photoForwardedFromTheViewerReachesThePickedChat() {
        val ivy = Peer("ivy", "+70000000012")
        val jack = Peer("jack", "+70000000013")
        openChatWith("Jack Тестов") { scenario ->
            pickPicture(scenario, "forward.png")
            sendFromEditor()
            // Also waits until nothing reads «отправляется», so the bubble opened next is the
            // server's copy.
            waitFor { jack.attachments().isNotEmpty() && !shown("отправляется") }
            // The photo is found in the unmerged tree by its click label, since the bubble's
            // merged node carries other actions.
            compose.onNode(SemanticsMatcher("photo") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Открыть фото" }, useUnmergedTree = true)
                .performSemanticsAction(SemanticsActions.OnClick)
            // The viewer's forward button is told apart from any in the chat by its dialog
            // ancestor.
            val forward = hasContentDescription("Переслать") and hasAnyAncestor(isDialog())
            waitFor { compose.onAllNodes(forward).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(forward).performClick()
            waitFor { shown("Переслать в…") }
            // Ivy is chosen by name inside the picker dialog, not by position.
            compose.onNode(hasText("Ivy Тестов") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            waitFor { ivy.attachments().isNotEmpty() }
            // Jack still has only the photo A sent, so the forward went to Ivy alone.
            assertEquals(1, jack.attachments().size)
        }
    }

    /** D18: A records a voice message and sends it; B receives it, and the app's player (Media3) opens it at its length. */
    @Test
    fun voiceMessageReachesBAndPlays() {
        val b = Peer("dan", "+70000000008")
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Granted up front so recording starts without a permission prompt.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChatWith("Dan Тестов") {
            compose.onNodeWithContentDescription("Записать голосовое").performClick()
            // Waits until the recording indicator reads 0:02, so the clip is at least two seconds
            // long before it is sent.
            waitFor { compose.onAllNodes(hasContentDescription("Идёт запись… 0:02")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Отправить голосовое").performClick()
            waitFor { b.messages().any { m -> m["attachments"]!!.jsonArray.any { it.jsonObject["kind"]!!.jsonPrimitive.content == "audio" } } }
        }
        // single() requires the recorded note to be the only attachment in the chat.
        val voice = b.messages().flatMap { it["attachments"]!!.jsonArray }.single().jsonObject
        // The player fetches through the app's originDataSource133, as the app's own playback
        // does.
        val player = ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(originDataSource133(context))).build()
        player.setMediaItem(MediaItem.fromUri(AppConfig.mediaUrl(voice["url"]!!.jsonPrimitive.content)!!))
        player.prepare()
        // Preparing loads enough of the file to learn its duration.
        waitFor { player.playbackState == Player.STATE_READY }
        // The player's duration must be within 150 ms of the durationMs the server stored.
        assertEquals(voice["durationMs"]!!.jsonPrimitive.long.toDouble(), player.duration.toDouble(), 150.0)
        player.release()
    }

    /**
     * D18: a voice note stopped before its service came up, and played again before the service's start arrived, is
     * stopped when A's session is ended from another device, as one playing from the start is.
     */
    @Test
    fun voicePlayedAgainAsItsServiceStartsStopsWhenTheSessionEnds() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A second session for the same account; revoking from it below ends the app's session.
        val other = StubUser.register("vera", "Vera", "+70000000014")
        val app = EntryPoints.get(context, ChatMediaEntryPoint::class.java)
        // Signs in through the app's own auth from the Hilt entry point, so the session that later
        // ends is the one the player watches.
        assertTrue(runBlocking { app.auth().login("vera", "secret12") })
        // Two minutes of 8 kHz 16-bit mono silence as a WAV file.
        val pcm = 8000 * 2 * 120
        val wav = File(context.cacheDir, "voice.wav").apply {
            // ByteBuffer.allocate zero-fills, so every sample after the 44-byte header is silence;
            // the RIFF size is the file length less 8, which is 36 + pcm.
            writeBytes(ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2)
                .putShort(16).put("data".toByteArray()).putInt(pcm).array())
        }
        val voice = app.voicePlayer()
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        // The first toggle asks for the playback service; its start intent is captured before
        // anything else runs.
        voice.toggle("v", Uri.fromFile(wav).toString(), lifecycle)
        val start = shadowOf(context).nextStartedService
        // Stopped before the service has even been created.
        voice.stop()
        // The service is created from the captured intent, but its start command is held back.
        val service = Robolectric.buildService(VoicePlaybackService::class.java, start).create()
        // Played again while the earlier start is still pending.
        voice.toggle("v", Uri.fromFile(wav).toString(), lifecycle)
        // The late start command arrives only after the second toggle.
        service.startCommand(0, 1)
        waitFor { voice.state.value.actualPlaying }
        runBlocking { other.retrofit.create(UsersApi::class.java).revokeAllSessions() }
        // A request through the app's session after the revoke; its failure is expected and
        // swallowed, and the wait below is for the app to turn Unauthenticated.
        runCatching { runBlocking { app.messages().readState(other.id) } }
        waitFor { app.auth().state.value.status == AuthStatus.Unauthenticated }
        shadowOf(Looper.getMainLooper()).idle()
        // A null key means the player dropped the note that was playing when the session ended.
        assertEquals(null, voice.state.value.key)
    }

    @Test
    fun gomokuTakesAMoveFromEachSide() {
        val b = Peer("carol", "+70000000003")
        val games = b.retrofit.create(ChatGamesApi::class.java)
        val epoch = RequestSessionEpoch(0)
        // Null until the chat has exactly one game, and also if a second one appears.
        fun game() = runBlocking { games.list(b.chatId, epoch) }["games"]!!.jsonArray.singleOrNull()?.jsonObject
        fun cells() = game()!!["board"]!!.jsonObject["cells"]!!.jsonArray
        // Each action re-reads the game, so it sends the server's current revision with the
        // request.
        fun act(action: String, move: JsonObject? = null) = runBlocking {
            val g = game()!!
            games.action(b.chatId, g.id(), action, buildJsonObject { put("revision", g["revision"]!!); move?.let { put("move", it) } }, epoch)
        }
        openChatWith("Carol Тестов") {
            compose.onNodeWithContentDescription("Смайлики").performClick()
            waitFor { shown("Мини-игры") }
            compose.onNodeWithText("Мини-игры").performClick()
            waitFor { compose.onAllNodes(hasText("Крестики-нолики", substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasText("Крестики-нолики", substring = true) and hasClickAction())[0].performClick()
            // The stub reports the game as waiting once A has started it and no second player has
            // joined.
            waitFor { game()?.get("status")?.jsonPrimitive?.content == "waiting" }
            // B joins through the API, after which the app shows that it is A's turn.
            act("join")
            waitFor { shown("Ваш ход") }
            // A taps the centre of the board, which the stub records as the cell asserted below.
            compose.onNodeWithContentDescription("Поле крестиков-ноликов", substring = true).performTouchInput { click(center) }
            waitFor { cells().size == 1 }
            // The stub's cell is compared as its JSON text, so the field order matters too.
            assertEquals("{\"x\":0,\"y\":0,\"player\":0}", cells().single().toString())
            // The turn passes to B once A's move is in.
            waitFor { !shown("Ваш ход") }
            // B's move through the API; the turn then returns to A.
            act("moves", buildJsonObject { put("x", 1); put("y", 0) })
            waitFor { shown("Ваш ход") }
            assertEquals(2, cells().size)
        }
    }

    @Test
    fun cameraClipReachesBAsVideo() {
        val b = Peer("dave", "+70000000004")
        openChatWith("Dave Тестов") { scenario ->
            // The camera app hands its clip back by Uri; a picture's bytes stand for the clip.
            val clip = pictureUri(ApplicationProvider.getApplicationContext(), "clip.mp4", "png")
            // The attach item must start the system video capture action, and the clip it returns
            // must reach B as a video.
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, attachThrough(scenario, "Снять видео", clip).action)
            waitFor { b.attachments().any { it["kind"]!!.jsonPrimitive.content == "video" } }
        }
    }

    @Test
    fun stickerReachesB() {
        val b = Peer("erin", "+70000000005")
        openChatWith("Erin Тестов") {
            compose.onNodeWithContentDescription("Прикрепить").performClick()
            waitFor { shown("GIF и стикеры") }
            compose.onNodeWithText("GIF и стикеры").performClick()
            waitFor { compose.onAllNodes(hasContentDescription("Стикер: Улыбка")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Стикер: Улыбка").performClick()
            compose.onNodeWithText("Отправить").performClick()
            // The sticker arrives as an attachment with this file name.
            waitFor { b.attachments().any { it["name"]?.jsonPrimitive?.content == "heon_sticker_smile.png" } }
        }
    }

    @Test
    fun reportedMessageIsInAdminsReportsAndHidden() {
        val b = Peer("frank", "+70000000006")
        // Sent before A opens the chat, so it is already in the history A loads.
        val spam = runBlocking { b.chats.send(b.chatId, buildJsonObject { put("text", "Купите слона") }) }
        openChatWith("Frank Тестов") {
            actOn("Купите слона", "Пожаловаться")
            waitFor { shown("Пожаловаться на сообщение") }
            compose.onNodeWithText("Спам").performClick()
            // Clicked by its semantics action, which works even when the button lies below the
            // visible part of the sheet.
            compose.onAllNodes(hasText("Отправить жалобу") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            waitFor { shown("Жалоба отправлена") }
            compose.onNodeWithText("ОК").performClick()
            // The hidden message's text is replaced by the «Сообщение скрыто» placeholder.
            waitFor { shown("Сообщение скрыто") && !shown("Купите слона") }
            // A fresh admin login through the API reads the stored reports.
            val reports = runBlocking { StubUser.login("admin", "admin12345").retrofit.create(SafetyApi::class.java).adminReports() }
            // The report's targetId must be the spam message's server id.
            assertTrue(reports.jsonArray.any { it.jsonObject["targetId"]?.jsonPrimitive?.content == spam.id() })
        }
    }

    @Test
    fun backClosesMessageInfoFirst() {
        val b = Peer("dina", "+70000000009")
        openChatWith("Dina Тестов") { scenario ->
            send("Дошло?")
            waitFor { b.message("Дошло?") != null }
            actOn("Дошло?", "Информация")
            // B's delivery line comes from the server's message info, in the info's own window.
            waitFor { compose.onAllNodes(hasContentDescription("Доставлено:", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            // Back as the activity's dispatcher hands it on, as a gesture does.
            scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            // Back closes only the info window: its title is gone and the chat's message field is
            // still there.
            waitFor { !shown("Сведения о сообщении") }
            compose.onNode(hasSetTextAction() and hasContentDescription("Сообщение")).assertExists()
        }
    }

    /** The avatar in the chat's top bar opens the chat's info, as the title beside it does. */
    @Test
    fun topBarAvatarOpensChatInfo() {
        // Built only for the chat its constructor creates.
        Peer("gina", "+70000000010")
        openChatWith("Gina Тестов") {
            // The avatar is found by its click label, not by its text.
            compose.onNode(SemanticsMatcher("avatar") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Фото профиля или статус" })
                .performSemanticsAction(SemanticsActions.OnClick)
            // The chat's info window shows «Информация».
            waitFor { shown("Информация") }
        }
    }

    /** A picked video its provider gives no size for and can no longer read is refused with a message, and the app stays up. */
    @Test
    fun unreadablePickedVideoIsRefusedWithAMessage() {
        Peer("hank", "+70000000011")
        // Registers the provider under the gone.videos authority, which the Uri below names.
        Robolectric.setupContentProvider(GoneVideos::class.java, "gone.videos")
        openChatWith("Hank Тестов") { scenario ->
            attachThrough(scenario, "Фото и видео", Uri.parse("content://gone.videos/clip.mp4"))
            // The refusal shows as a toast with this text, and the activity stays open.
            waitFor { ShadowToast.getTextOfLatestToast() == "Ошибка: не удалось прочитать видео" }
        }
    }

    /** A picker's provider whose video has a name but no size, and whose file is gone. */
    private class GoneVideos : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        /**
         * Every query returns a single row with only a display name, so the video has no size
         * column.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf<Any>("clip.mp4")) }
        /**
         * Every attempt to open the file fails as if it had been removed.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException(uri.toString())
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private companion object {
        /**
         * Thirty seconds for each waitFor before it fails.
         */
        const val TIMEOUT = 30_000L

        /**
         * Null when a message has no text, such as an attachment-only one.
         */
        fun JsonObject.text() = this["text"]?.jsonPrimitive?.content
        fun JsonObject.id() = this["id"]!!.jsonPrimitive.content

        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

/*
 * Drives the real app under Robolectric against a stub server to check channel features end to
 * end. One user works the Compose screens of the launched activity, while another account, or the
 * same account in a second session, acts through Retrofit APIs built by StubUser. Each test
 * launches the app with ActivityScenario and signs in. It then finds nodes with wait, which polls
 * the semantics tree for up to TIMEOUT and returns the first match; click and input build on it.
 * The class rule starts one stub server for the class and points its channel weather source at a
 * temp file that one test fills in before creating its channel.
 */
package ru.garsario.garsario.feature.channels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.StubUser
import ru.garsario.garsario.testing.signIn
import ru.garsario.garsario.testing.pictureUri

/** H2, H4–H7, H9, A3, C4 through MainActivity: the person at the screen works the channel, the other one through the app's API. */
@RunWith(RobolectricTestRunner::class)
class ChannelsAppTest {
    /**
     * An empty rule owns no activity, so each test launches its own through ActivityScenario and
     * the rule inspects whatever is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A creates a channel and publishes a photo; B finds it, subscribes and comments; A sees the comment. */
    @Test
    fun channelWithPhotoIsFoundSubscribedAndDiscussed() {
        // The package's launch intent starts the app's entry activity; use closes the scenario,
        // tearing the activity down, when the block ends.
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { scenario ->
            signIn("admin", "admin12345")
            click("Лента")
            click("Каналы")
            click("Создать")
            input("Название", "Рыбалка на Оке")
            input("Адрес", "fishing")
            // The dialog's confirm button has the same label as the button that opened it, so the
            // last matching node is taken instead of the first one that click would pick.
            compose.onAllNodes(hasText("Создать")).onLast().performClick()
            // The publish action is matched by its content description, not by text.
            wait(hasContentDescription("Опубликовать")).performClick()
            input("Текст", "Улов за утро")
            click(hasContentDescription("Вложения"))
            // The attachment button starts a picker for a result, which Robolectric records
            // instead of showing. The test checks that it is a GET_CONTENT request and answers
            // with a picture Uri as if the user had chosen one.
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pictureUri(context, "catch.jpg", "jpg")))
            }
            // The counter confirms the picked file reached the draft before it is saved.
            wait(hasText("Вложений: 1"))
            click("Сохранить")
            // Photo 1 appears once the post with its attachment is shown in the channel.
            wait(hasContentDescription("Фото 1"))

            // The second user talks to the same stub server as the app, through the API alone.
            val b = StubUser.register("boris", "boris", "+79000000005").retrofit
            val channels = b.create(ChannelsApi::class.java)
            val feed = b.create(FeedApi::class.java)
            runBlocking {
                // A search for a lowercase word of the name must return exactly this channel;
                // single fails the test on none or several.
                val found = channels.list("рыбалка").single()
                val id = found["id"]!!.jsonPrimitive.content
                channels.subscribe(id)
                val post = channels.posts(id).single()
                feed.comment(post["id"]!!.jsonPrimitive.content, buildJsonObject { put("text", "Что клевало?") })
            }
            // Back on screen, the owner opens the comments and waits for the text posted over the
            // API.
            click(hasContentDescription("Открыть комментарии"))
            wait(hasText("Что клевало?"))
        }
    }

    /** A share link handed to MainActivity opens the channel; B subscribes and comments there, and A reads the comment. */
    @Test
    fun channelLinkOpensChannelToSubscribeAndComment() {
        // The owner sets up the channel and its post over the API before any UI runs; postId is
        // kept so the comment can be checked on the server later.
        val a = StubUser.login("admin", "admin12345").retrofit
        val channels = a.create(ChannelsApi::class.java)
        val (id, postId) = runBlocking {
            val id = channels.create(buildJsonObject { put("name", "Сад и огород"); put("slug", "garden") })["id"]!!.jsonPrimitive.content
            id to channels.publish(id, buildJsonObject { put("text", "Рассада взошла") })["id"]!!.jsonPrimitive.content
        }
        StubUser.register("galina", "galina", "+79000000006")
        // A first launch signs the new user in and is closed; the activity started by the link
        // below is expected to find that session.
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { signIn("galina", "secret12") }
        // A VIEW intent for the channel's share link, restricted to this package so the app's own
        // link handling receives it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/api/channels/link/$id")).setPackage(context.packageName)
        launch(link).use {
            wait(hasText("Рассада взошла"))
            click("Подписаться")
            // A count of 2 means the creator is counted as a subscriber alongside this user.
            wait(hasText("подписчиков: 2"))
            click(hasContentDescription("Открыть комментарии"))
            input("Комментарий…", "Что сажали?")
            click(hasContentDescription("Отправить"))
            // Success is judged on the server: the owner's API is polled until the comment text
            // appears among the post's comments.
            compose.waitUntil(TIMEOUT) {
                runBlocking { a.create(FeedApi::class.java).comments(postId) }.any { it["text"] == JsonPrimitive("Что сажали?") }
            }
        }
    }

    /** C4: B's channel row in the chats list pins, mutes and leaves the channel on the server, and its long press opens no chat menu. */
    @Test
    fun channelRowPinsMutesAndLeaves() {
        // The owner creates the channel, and the other account subscribes over the API so the
        // channel shows as a row in that account's chat list.
        val owner = StubUser.login("admin", "admin12345").retrofit.create(ChannelsApi::class.java)
        val id = runBlocking { owner.create(buildJsonObject { put("name", "Походы"); put("slug", "hikes") }) }["id"]!!.jsonPrimitive.content
        val channels = StubUser.register("vera", "vera", "+79000000007").retrofit.create(ChannelsApi::class.java)
        runBlocking { channels.subscribe(id) }
        // Reads this account's channels from the server; the checks below read the pinned and
        // muted flags from it, and an empty list means the channel was left.
        fun mine() = runBlocking { channels.mine() }
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            signIn("vera", "secret12")
            // A long press offers no chat menu, whose items call chat endpoints.
            wait(hasText("Походы") and hasContentDescription("Походы", substring = true)).performTouchInput { longClick() }
            compose.onNodeWithText("В архив").assertDoesNotExist()
            // Pin and mute are retried until the server reflects them. Each check fetches the list
            // again, and single also fails if anything but this one channel is listed.
            swipeUntil("Походы", "Закрепить") { mine().single()["pinned"] == JsonPrimitive(true) }
            swipeUntil("Походы", "Без звука") { mine().single()["muted"] == JsonPrimitive(true) }
            // Leaving asks for confirmation, so the action is fired once and the dialog is
            // answered instead of retried.
            swipeAction("Походы", "Покинуть")
            wait(hasText("Покинуть канал?"))
            // hasClickAction keeps the match to the tappable button, in case other nodes carry the
            // same text.
            compose.onNode(hasText("Покинуть") and hasClickAction()).performClick()
            compose.waitUntil(TIMEOUT) { mine().isEmpty() }
        }
    }

    /** Runs the swipe button [label] of the list row titled [title] through its accessibility action. */
    private fun swipeAction(title: String, label: String) {
        // The row is a node that has the title somewhere below it and exposes custom accessibility
        // actions; that is how the swipe buttons are reached without a gesture.
        val row = wait(hasAnyDescendant(hasText(title)) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))
        // Runs once the UI is idle. An unknown label does nothing instead of failing, which leaves
        // swipeUntil to notice through its server check.
        compose.runOnIdle { row.fetchSemanticsNode().config[SemanticsActions.CustomActions].firstOrNull { it.label == label }?.action() }
    }

    /** Runs [label] again until [done] holds on the server: a tap while the row's last action is in flight is ignored. */
    private fun swipeUntil(title: String, label: String, done: () -> Boolean) {
        // check throws once this deadline passes with done still false.
        val end = System.currentTimeMillis() + TIMEOUT
        while (!done()) {
            check(System.currentTimeMillis() < end) { "«$label» didn't reach the server" }
            swipeAction(title, label)
            compose.waitForIdle()
            // The pause gives the request time to finish before done is asked again.
            Thread.sleep(200)
        }
    }

    /** H2: a post the author publishes, here from his other device, comes to the top of his open feed. */
    @Test
    fun ownPostComesToTheTopOfTheOpenFeed() {
        val feed = StubUser.login("admin", "admin12345").retrofit.create(FeedApi::class.java)
        // The first post exists before the app opens, so the feed shows it on load.
        runBlocking { feed.createPost(buildJsonObject { put("text", "Первый снег") }) }
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            signIn("admin", "admin12345")
            click("Лента")
            wait(hasText("Первый снег"))
            // The second post is made while the feed is open, from the API session that stands for
            // the author's other device.
            runBlocking { feed.createPost(buildJsonObject { put("text", "Оттепель") }) }
            // Reads the top edge in root coordinates. A smaller value is higher on screen, so the
            // newer post must have the smaller top.
            val top = { text: String -> wait(hasText(text)).fetchSemanticsNode().boundsInRoot.top }
            assertTrue(top("Оттепель") < top("Первый снег"))
        }
    }

    /** H6: a channel whose weather the forecast source gives opens with its weather card. */
    @Test
    fun channelWithWeatherShowsItsCard() {
        // The temp file handed to the stub server is keyed by the slug of the channel created
        // next; updatedAt is set to now.
        weather.writeText(
            """{"mountains":{"version":1,"updatedAt":"${Instant.now()}","current":{"temperature":-4,"description":"Снег","symbol":"snow"}}}""",
        )
        val channels = StubUser.login("admin", "admin12345").retrofit.create(ChannelsApi::class.java)
        runBlocking { channels.create(buildJsonObject { put("name", "Погода в горах"); put("slug", "mountains") }) }
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            signIn("admin", "admin12345")
            click("Лента")
            click("Каналы")
            click("Погода в горах")
            // The description from the file shows on the channel's weather card.
            wait(hasText("Снег"))
        }
    }

    /**
     * H9: «Сохранить фото и видео» on a post with two photos puts both pictures in the gallery. The entry sits
     * below the part of the menu card this small screen shows, so it is scrolled to before the tap.
     */
    @Test
    fun postPhotosAreSavedToGallery() {
        val a = StubUser.login("admin", "admin12345").retrofit
        val channels = a.create(ChannelsApi::class.java)
        runBlocking {
            // Two small JPEGs are drawn in memory, written to the cache and uploaded; each
            // returned url becomes an image attachment of the post.
            val photos = listOf("one.jpg", "two.jpg").map { name ->
                val file = File(context.cacheDir, name).apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", this) }
                // !! fails the test if the upload response has no url.
                val url = a.create(FeedApi::class.java).upload(MultipartBody.Part.createFormData("file", name, file.asRequestBody("image/jpeg".toMediaType())))["url"]!!
                buildJsonObject { put("kind", "image"); put("url", url) }
            }
            val id = channels.create(buildJsonObject { put("name", "Фотоохота"); put("slug", "photohunt") })["id"]!!.jsonPrimitive.content
            channels.publish(id, buildJsonObject { put("text", "Два кадра"); put("attachments", JsonArray(photos)) })
        }
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            signIn("admin", "admin12345")
            click("Лента")
            click("Каналы")
            click("Фотоохота")
            click(hasContentDescription("Действия"))
            wait(hasText("Сохранить фото и видео")).performScrollTo().performClick()
            wait(hasText("Сохранено в галерею"))
        }
        // Counts rows in the image store after the scenario has closed. The expected 2 assumes the
        // store held no images when the test began.
        val images = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }
        assertEquals(2, images)
    }

    /**
     * The type argument is plain Activity, so the intent alone decides which activity starts.
     */
    private fun launch(intent: Intent) = ActivityScenario.launch<Activity>(intent)

    /**
     * Polls until at least one node matches or TIMEOUT passes, then returns the first match; a
     * caller that needs a different node queries by itself, as the create dialog does.
     */
    private fun wait(matcher: SemanticsMatcher) = compose.run {
        waitUntil(TIMEOUT) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(matcher).onFirst()
    }

    private fun click(text: String) = click(hasText(text))
    private fun click(matcher: SemanticsMatcher) = wait(matcher).performClick()
    /**
     * A field is found by its label text together with a set-text action, so a plain label or
     * button with the same words is not picked.
     */
    private fun input(label: String, text: String) = wait(hasSetTextAction() and hasText(label)).performTextInput(text)

    /**
     * Wraps the shared sign-in helper and waits for the chats tab, so the next step starts on the
     * signed-in main screen.
     */
    private fun signIn(login: String, password: String) {
        compose.signIn(login, password)
        wait(hasText("Чаты"))
    }

    companion object {
        /**
         * The 30-second limit used by wait, swipeUntil and the direct waitUntil calls.
         */
        const val TIMEOUT = 30_000L

        /**
         * Declared before stub, so the file exists when the rule reads its path; it is deleted
         * when the JVM exits.
         */
        private val weather = File.createTempFile("weather", ".json").apply { deleteOnExit() }

        /**
         * As a class rule, one stub server serves every test in the class. The environment entry
         * points its channel weather at the temp file, so a test can rewrite the file while the
         * class runs.
         */
        @get:ClassRule @JvmStatic val stub = StubServerRule(mapOf("STUB_CHANNEL_WEATHER" to weather.path))
    }
}

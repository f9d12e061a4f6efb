package ru.garsario.garsario.feature.channels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.NetworkModule
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.testing.StubServerRule

/** H4–H7, A3 through MainActivity: the person at the screen works the channel, the other one through the app's API. */
@RunWith(RobolectricTestRunner::class)
class ChannelsAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A creates a channel and publishes a photo; B finds it, subscribes and comments; A sees the comment. */
    @Test
    fun channelWithPhotoIsFoundSubscribedAndDiscussed() {
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { scenario ->
            signIn("admin", "admin12345")
            click("Лента")
            click("Каналы")
            click("Создать")
            input("Название", "Рыбалка на Оке")
            input("Адрес", "fishing")
            compose.onAllNodes(hasText("Создать")).onLast().performClick()
            wait(hasContentDescription("Опубликовать")).performClick()
            input("Текст", "Улов за утро")
            click(hasContentDescription("Вложения"))
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo()))
            }
            wait(hasText("Вложений: 1"))
            click("Сохранить")
            wait(hasContentDescription("Фото 1"))

            val b = person("boris", register = true)
            val channels = b.create(ChannelsApi::class.java)
            val feed = b.create(FeedApi::class.java)
            runBlocking {
                val found = channels.list("рыбалка").single()
                val id = found["id"]!!.jsonPrimitive.content
                channels.subscribe(id)
                val post = channels.posts(id).single()
                feed.comment(post["id"]!!.jsonPrimitive.content, buildJsonObject { put("text", "Что клевало?") })
            }
            click(hasContentDescription("Открыть комментарии"))
            wait(hasText("Что клевало?"))
        }
    }

    /** A share link handed to MainActivity opens the channel; B subscribes and comments there, and A reads the comment. */
    @Test
    fun channelLinkOpensChannelToSubscribeAndComment() {
        val a = person("admin", "admin12345")
        val channels = a.create(ChannelsApi::class.java)
        val (id, postId) = runBlocking {
            val id = channels.create(buildJsonObject { put("name", "Сад и огород"); put("slug", "garden") })["id"]!!.jsonPrimitive.content
            id to channels.publish(id, buildJsonObject { put("text", "Рассада взошла") })["id"]!!.jsonPrimitive.content
        }
        person("galina", register = true)
        launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use { signIn("galina", "secret12") }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/api/channels/link/$id")).setPackage(context.packageName)
        launch(link).use {
            wait(hasText("Рассада взошла"))
            click("Подписаться")
            wait(hasText("подписчиков: 2"))
            click(hasContentDescription("Открыть комментарии"))
            input("Комментарий…", "Что сажали?")
            click(hasContentDescription("Отправить"))
            compose.waitUntil(TIMEOUT) {
                runBlocking { a.create(FeedApi::class.java).comments(postId) }.any { it["text"] == JsonPrimitive("Что сажали?") }
            }
        }
    }

    private fun launch(intent: Intent) = ActivityScenario.launch<Activity>(intent)

    private fun wait(matcher: SemanticsMatcher) = compose.run {
        waitUntil(TIMEOUT) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(matcher).onFirst()
    }

    private fun click(text: String) = click(hasText(text))
    private fun click(matcher: SemanticsMatcher) = wait(matcher).performClick()
    private fun input(label: String, text: String) = wait(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun signIn(login: String, password: String) {
        input("Телефон или логин", login)
        input("Пароль", password)
        click("Войти")
        wait(hasText("Чаты"))
    }

    /** A small JPEG in the cache, as a content Uri of the app's FileProvider, as a picker would hand it over. */
    private fun photo(): Uri {
        val file = File(context.cacheDir, "catch.jpg")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return FileProvider.getUriForFile(context, context.packageName + ".updates", file)
    }

    /** Signs [login] in (or registers it first) through the app's AuthApi; the app's Retrofit acting as that person. */
    private fun person(login: String, password: String = "secret12", register: Boolean = false): Retrofit {
        val bare = NetworkModule.provideBareClient()
        val prefix = NetworkModule.provideApiPrefix()
        val auth = NetworkModule.provideRetrofit(bare, prefix).create(AuthApi::class.java)
        val token = runBlocking {
            if (!register) auth.login(buildJsonObject { put("identifier", login); put("password", password) }).accessToken
            else auth.register(
                buildJsonObject {
                    put("phone", "+7900000000${login.length}"); put("firstName", login); put("lastName", "Тестов"); put("acceptTerms", true)
                    put("password", password); put("login", login)
                },
            ).accessToken
        }
        val client = bare.newBuilder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
            .build()
        return NetworkModule.provideRetrofit(client, prefix)
    }

    companion object {
        const val TIMEOUT = 30_000L

        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

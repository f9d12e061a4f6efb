package ru.garsario.garsario.feature

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garsario.garsario.core.update.ApkDownloader
import ru.garsario.garsario.testing.StubServerRule
import ru.garsario.garsario.testing.signIn

/** L11 through MainActivity: the stub offers a newer version, Settings → Обновление offers it, downloads it and opens the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        val file = File(app.externalCacheDir ?: app.cacheDir, "xion-update.apk")
        // The device's package parser: what it reads from the downloaded file. Installs from the app are allowed.
        shadowOf(app.packageManager).setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = app.packageName; longVersionCode = 284 })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // FileProvider keeps the roots of an earlier test's directories (see testing/pictureUri).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            compose.signIn("admin", "admin12345")
            // The start-up check offers it at once, beside the prompt about the incoming-call screen: both wait.
            waitFor(hasText("Доступно обновление 1.32.0"))
            waitFor(hasText("Экран входящего звонка"))
            while (compose.onAllNodes(hasText("Позже")).fetchSemanticsNodes().isNotEmpty()) {
                compose.onAllNodes(hasText("Позже")).onFirst().performClick()
                compose.waitForIdle()
            }
            click(hasClickAction() and (hasText("Настройки") or hasAnyDescendant(hasText("Настройки"))))
            waitFor(hasClickAction() and hasText("Обновление"))
            compose.onNode(hasClickAction() and hasText("Обновление")).performScrollTo().performClick()
            click(hasText("Обновить"))

            // The installer opens once the app is in front again after the download.
            var install: Intent? = null
            compose.waitUntil(TIMEOUT) {
                scenario.moveToState(Lifecycle.State.STARTED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                install != null
            }
            assertEquals("application/vnd.android.package-archive", install!!.type)
            assertEquals(app.packageName + ".updates", install!!.data!!.authority)
            assertEquals(APK.toList(), file.readBytes().toList())
        }
    }

    /** The file changes on the server while its download keeps breaking off: after two restarts from zero the download gives up. */
    @Test
    fun downloadOfAChangingFileGivesUpAfterItsRestarts() {
        var requests = 0
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            requests += 1
            val response = Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
            when {
                requests > 30 -> response.code(404).message("Not Found").body(Buffer().asResponseBody(null, 0))
                // Half of a 10-byte file, then the connection breaks.
                chain.request().header("Range") == null -> response.code(200).message("OK").body(Buffer().write(ByteArray(5)).asResponseBody(null, 10))
                // The rest comes from a file of another size.
                else -> response.code(206).message("Partial Content").header("Content-Range", "bytes 5-11/12").body(Buffer().write(ByteArray(7)).asResponseBody(null, 7))
            }.build()
        }.build()
        val target = File(kotlin.io.path.createTempDirectory("apk").toFile(), "xion-update.apk")
        val failure = assertThrows(IOException::class.java) {
            runBlocking { ApkDownloader(http, pause = {}).download("http://127.0.0.1/xion-update.apk", target) { _, _ -> } }
        }
        assertEquals("файл на сервере меняется во время скачивания", failure.message)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    companion object {
        const val TIMEOUT = 30_000L
        private val APK = ByteArray(70_000) { (it * 7).toByte() }
        private val served = File.createTempFile("update", ".apk").apply { deleteOnExit(); writeBytes(APK) }

        @get:ClassRule @JvmStatic val stub = StubServerRule(
            mapOf("STUB_UPDATE_VERSION_CODE" to "284", "STUB_UPDATE_VERSION_NAME" to "1.32.0", "STUB_UPDATE_APK" to served.path),
        )
    }
}

package ru.garsario.garsario

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garsario.garsario.testing.StubServerRule

/** A1: the launcher opens MainActivity; signed out it shows the sign-in screen, and signing in opens the home shell. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signInOpensHomeShell() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Войти")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction() and hasText("Телефон или логин")).performTextInput("admin")
            compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("admin12345")
            compose.onNodeWithText("Войти").performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Чаты")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Звонки").assertExists()
        }
    }

    companion object {
        const val TIMEOUT = 30_000L

        // Runs before the application is created, so its startup already talks to the stub.
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }
}

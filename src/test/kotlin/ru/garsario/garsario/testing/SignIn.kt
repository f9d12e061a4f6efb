/*
 * Waits up to 30 s until a node with the sign-in text exists, then types into the two text fields
 * found by their label text. onNodeWithText for the final tap fails if more than one node carries
 * that text.
 */
package ru.garsario.garsario.testing

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Fills in the app's sign-in screen, once it shows, and taps "Войти". */
fun ComposeTestRule.signIn(login: String, password: String) {
    waitUntil(30_000) { onAllNodes(hasText("Войти")).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction() and hasText("Телефон или логин")).performTextInput(login)
    onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(password)
    onNodeWithText("Войти").performClick()
}

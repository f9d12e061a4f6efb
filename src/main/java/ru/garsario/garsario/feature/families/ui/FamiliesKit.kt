/*
 * Turns any Throwable into user-facing text through ApiErrors, and draws two centered full-screen
 * placeholders for the families screens: a spinner and a text message.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.api.ApiErrors

/** Текст ошибки для пользователя: сообщение сервера или «нет сети». */
fun humanError(e: Throwable): String = ApiErrors.message(e)

/**
 * JvmName gives this extension its own JVM name. Without it, the extension and the top-level
 * humanError(Throwable) above would clash.
 */
@JvmName("humanErrorText")
fun Throwable.humanError(): String = humanError(this)

/** Индикатор загрузки по центру экрана. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    // The caller's modifier comes before fillMaxSize, so any padding or size it carries is applied
    // first.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Сообщение по центру экрана (пусто, ничего не найдено). */
@Composable
fun CenterMessage(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
    }
}

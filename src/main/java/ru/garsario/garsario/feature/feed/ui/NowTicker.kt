package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.ProduceStateScope

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Периодическое «сейчас» для относительных дат карточки поста: обновляется раз в минуту.
internal class NowTicker(private val scope: ProduceStateScope<Instant>) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Runs until the producing coroutine is cancelled, which can happen at delay.
        while (true) {
            scope.value = Instant.now()
            // 60 000 ms is one minute between updates.
            delay(60_000)
        }
    }
}

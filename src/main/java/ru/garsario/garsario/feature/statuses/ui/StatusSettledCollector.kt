/*
 * Hands each settled pager page to whatever callback the State holds when it arrives.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Передаёт устоявшуюся страницу pager'а в актуальный колбэк.
 */
internal class StatusSettledCollector<T>(
    private val onSettledNow: State<(Int) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Reading value on every emit picks up a callback swapped in after collection began.
        onSettledNow.value(value)
    }
}

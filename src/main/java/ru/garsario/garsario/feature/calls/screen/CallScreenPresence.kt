package ru.garsario.garsario.feature.calls.screen

import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.calls.engine.CallEngine

/**
 * Открыт ли экран звонка. Считает открытые экземпляры экрана и сообщает движку,
 * остался ли открытым хотя бы один.
 */
@Singleton
class CallScreenPresence @Inject constructor(private val engine: CallEngine) {

    private var open = 0

    fun opened() {
        open++
        engine.setScreenOpen(true)
    }

    fun closed() {
        // Guards against an unmatched closed() so the count never goes negative and later opens
        // still report correctly.
        if (open > 0) open--
        engine.setScreenOpen(open > 0)
    }
}

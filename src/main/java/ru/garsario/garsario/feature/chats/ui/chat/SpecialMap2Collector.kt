/*
 * Forwards each collected AppSettings' heritageImageUrl downstream, one emission per upstream
 * value, null included.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.settings.data.AppSettings

internal class SpecialMap2Collector<T : Any>(private val unsafeFlow: FlowCollector<String?>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values that are not AppSettings make this cast throw.
        val appSettings = value as AppSettings
        val heritageImageUrl = appSettings.heritageImageUrl
        unsafeFlow.emit(heritageImageUrl)
    }
}

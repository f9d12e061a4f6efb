package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Отражает смену аккаунта в списке чатов. Скрывает статус аватарки чужого аккаунта, отменяет
 * поиск и загрузку каталога, при смене аккаунта сбрасывает каналы. Затем пересчитывает «Каналы»
 * из дискового кэша и запускает обновление каталога.
 */
internal class ChatsListAccountHandler(
    private val viewModel: ChatsListViewModel,
    private val scope: CoroutineScope,
) {
    suspend fun handle(account: String?) {
        viewModel.avatarLookup.accountChanged(account)
        // Статус аватарки показан для другого (или никакого) аккаунта — скрыть его.
        if (viewModel._avatarStatus.value?.account != account) viewModel.dismissAvatarStatus()
        viewModel.searchJob?.cancel()
        viewModel.directoryJob?.cancel()
        // Для того же аккаунта каналы не сбрасываем.
        if (account != viewModel.discoveryAccount) {
            viewModel.discovery.value = ChatsListViewModel.Discovery()
        }
        // Set even when the account is null, so the next signed-in account differs from it and
        // gets a fresh Discovery.
        viewModel.discoveryAccount = account
        // With no account, nothing is read from disk and the directory is not refreshed.
        if (account == null) return
        val list = viewModel.disk.read("channels_mine") as? JsonArray
        // A missing or non-array cache gives an empty list, and non-object entries are skipped.
        list.orEmpty().mapNotNull { it as? JsonObject }.forEach { viewModel.channelHeaders.remember(account, it) }
        // Флаг из кэша: список чатов уже загружался.
        val loadedBaseline = viewModel.disk.read("chats_list_loaded") == JsonPrimitive(true)
        // Rows that channelChatRow throws on are dropped one by one instead of failing the whole
        // list.
        viewModel.discovery.update { d ->
            d.copy(
                channels = list.orEmpty().mapNotNull { (it as? JsonObject)?.let { row -> runCatching { channelChatRow(row) }.getOrNull() } },
                directoryLoaded = loadedBaseline,
            )
        }
        // Подтянуть свежее из сети.
        viewModel.refreshDirectory()
    }
}

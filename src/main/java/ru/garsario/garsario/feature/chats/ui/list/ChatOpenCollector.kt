/*
 * Builds a collector that turns open requests, each keyed by an account, into navigation: channels
 * go to a channel route, all other chat types go to a chat route.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary

private fun ChatOpenCollector(
    vm: ChatsListViewModel,
    nav: NavHostController,
): FlowCollector<Pair<String, ChatSummary>> =
    FlowCollector { (key, summary) ->
        // Ignore open requests that belong to an account that is no longer current
        if (!vm.avatarAccountIsCurrent(key)) return@FlowCollector
        if (summary.type == "channel") {
            // The channel route takes the id without its "channel:" prefix; an id lacking that
            // prefix passes through unchanged.
            nav.navigate(ChannelRoute(summary.id.removePrefix("channel:")))
        } else {
            nav.navigate(chatRoute(summary))
        }
    }

/*
 * Registers the feed's destinations on the navigation graph and decodes typed route arguments
 * where a screen needs them. The comments and post-creation screens get a back action that pops
 * only while their own back-stack entry is on top, matched by entry id.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.ChannelsRoute
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.app.nav.CreatePostRoute
import ru.garsario.garsario.feature.channels.ChannelScreen
import ru.garsario.garsario.feature.channels.ChannelsScreen

fun NavGraphBuilder.feedGraph(nav: NavHostController) {
    composable<ChannelsRoute> { ChannelsScreen(nav) }
    composable<ChannelRoute> { entry ->
        val route = entry.toRoute<ChannelRoute>()
        ChannelScreen(channelId = route.channelId, nav = nav)
    }
    composable<CommentsRoute> { entry ->
        CommentsScreen(onBack = { nav.popIfTop(entry) })
    }
    // Both callbacks share this guard, so onDone followed by onBack pops just once.
    composable<CreatePostRoute> { entry ->
        CreatePostScreen(onBack = { nav.popIfTop(entry) }, onDone = { nav.popIfTop(entry) })
    }
}

fun NavHostController.popIfTop(entry: NavBackStackEntry) {
    // When another screen is above this entry, or the entry was already removed, nothing happens,
    // so a late callback never pops an unrelated destination.
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}

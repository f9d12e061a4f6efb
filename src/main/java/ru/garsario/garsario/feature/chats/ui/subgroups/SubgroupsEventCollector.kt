/*
 * Handles each collected subgroup event: Message shows its text in a snackbar, and Open navigates
 * to its route.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class SubgroupsEventCollector(
  private val snackbar: SnackbarHostState,
  private val nav: NavHostController,
) : FlowCollector<SubgroupsEvent> {
  override suspend fun emit(value: SubgroupsEvent) {
    // showSnackbar suspends until the snackbar is dismissed, so the next event waits until then.
    when (value) {
      is SubgroupsEvent.Message -> snackbar.showSnackbar(value.text)
      is SubgroupsEvent.Open -> nav.navigate(value.route)
    }
  }
}

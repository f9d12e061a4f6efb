/*
 * Renders one admin-list row per index and wires its two toggles either straight to the view model
 * or into the shared pending state, which holds at most one staged action awaiting confirmation.
 */
package ru.garsario.garsario.feature.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.garsario.garsario.feature.admin.data.AdminUser

class UserItemContent(
    private val items: List<AdminUser>,
    private val viewModel: AdminViewModel,
    private val pending: MutableState<PendingAction?>,
) {
    @Composable
    fun LazyItemScope.UserItem(index: Int) {
        // The index must lie within items, otherwise this throws.
        val user = items[index]
        // The callbacks are remembered per user and viewModel, so a new AdminUser instance
        // rebuilds them and they branch on its current isAdmin and isActive.
        UserRow(
            user = user,
            onToggleAdmin = remember(user, viewModel) {
                {
                    // Снять админку спрашиваем подтверждением; выдачу делаем сразу.
                    if (user.isAdmin) {
                        // Assigning replaces any action staged earlier.
                        pending.value = PendingAction(user, PendingAction.Kind.RemoveAdmin)
                    } else {
                        viewModel.toggleAdmin(user)
                    }
                }
            },
            onToggleBlocked = remember(user, viewModel) {
                {
                    // Блокировку подтверждаем всегда; разблокировку — сразу.
                    if (user.isActive) {
                        pending.value = PendingAction(user, PendingAction.Kind.Block)
                    } else {
                        viewModel.toggleActive(user)
                    }
                }
            },
        )
    }
}

package ru.garsario.garsario.feature.admin.ui

import ru.garsario.garsario.feature.admin.data.AdminUser

/** Действие над пользователем, ожидающее подтверждения: снятие прав администратора или блокировка. */
internal data class PendingAction(
    val user: AdminUser,
    val kind: Kind,
) {
    /**
     * With only two kinds, a `when` over Kind is exhaustive without an else branch.
     */
    enum class Kind { RemoveAdmin, Block }
}

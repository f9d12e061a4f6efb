/*
 * Connects FamilyModerationViewModel to the rows of the moderation lists. Each row reads its busy
 * flag from the ids in the UiState's busy set, and gets approve and reject actions built over the
 * model and that request. Tree rows also receive the family tree held in the state. Two shared
 * labels keep the approve and reject buttons the same on both lists.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.families.data.JoinRequest
import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Строка списка заявок на вступление: карточка с решением модератора. */
@Composable
internal fun JoinRequestItem(r: JoinRequest, state: FamilyModerationViewModel.UiState, model: FamilyModerationViewModel) {
    // A row is busy while its id is in state.busy, so the card knows a decision on that request is
    // still in flight.
    JoinRequestCard(r, busy = r.id in state.busy, onApprove = ApproveJoinAction(model, r), onReject = RejectJoinAction(model, r))
}

/** Строка списка заявок на правку дерева; описание правки берёт имена из загруженного дерева. */
@Composable
internal fun TreeRequestItem(r: TreeChangeRequest, state: FamilyModerationViewModel.UiState, model: FamilyModerationViewModel) {
    TreeRequestCard(
        r, state.familyTree, busy = r.id in state.busy,
        onApprove = ApproveTreeAction(model, r), onReject = RejectTreeAction(model, r),
    )
}

/**
 * The RowScope receiver lets this sit directly inside a button's content row, as an 18 dp icon, a
 * 6 dp gap and the label.
 */
@Composable
internal fun RowScope.ApproveLabel() {
    Icon(XionIcons.Check, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Одобрить")
}

@Composable
internal fun RowScope.RejectLabel() {
    Icon(XionIcons.Close, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Отклонить")
}

/** Переход вкладки с анимацией прокрутки страниц. */
internal suspend fun PagerState.scrollToTab(index: Int) = animateScrollToPage(index)

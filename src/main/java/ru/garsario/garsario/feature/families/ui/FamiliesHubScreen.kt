/*
 * Renders the families hub from the state of FamiliesHubViewModel, choosing between an error with
 * retry, a loading box, an empty state or a list of family cards wrapped in pull-to-refresh. A
 * one-off notice stored in the SavedStateHandle under FAMILIES_NOTICE_KEY is cleared, then shown
 * as a snackbar. The top bar search action opens FindFamilyRoute, the FAB opens CreateFamilyRoute,
 * and openable cards navigate to FamilyDetailRoute with the family id. Each card gets its badges
 * from hubBadges, which always returns one role badge plus at most one status badge.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.CreateFamilyRoute
import ru.garsario.garsario.app.nav.FamilyDetailRoute
import ru.garsario.garsario.app.nav.FindFamilyRoute
import ru.garsario.garsario.feature.families.data.Membership
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.ExtendedFloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton as LabeledIconButton

/**
 * Key of the String notice that this screen reads from the SavedStateHandle and resets to null
 * once it has been taken for display.
 */
const val FAMILIES_NOTICE_KEY = "families_notice"

/** Лобби фамилий: карточки с числом участников, бейджи ролей/статусов, CTA `Создать` + `Найти`. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamiliesHubScreen(
    nav: NavHostController,
    notices: SavedStateHandle?,
    vm: FamiliesHubViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen only sees state while
    // it is visible.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Одноразовое уведомление: сначала сбрасываем ключ, затем показываем снэкбар.
    if (notices != null) {
        // The flow starts at null when the key is absent, so a missing notice and a consumed
        // notice look the same.
        val notice by notices.getStateFlow<String?>(FAMILIES_NOTICE_KEY, null)
            .collectAsStateWithLifecycle()
        // Keyed on the notice value: setting the key to null below changes notice, which restarts
        // this effect, and the restart returns early on null.
        LaunchedEffect(notice) {
            val msg = notice ?: return@LaunchedEffect
            // Clearing before showing keeps the message from appearing again when the screen
            // recomposes or the user comes back to this entry, because the handle keeps its value.
            notices.set(FAMILIES_NOTICE_KEY, null)
            // Launched in the composition scope rather than the effect's own coroutine, because
            // clearing the key restarts the effect and cancels its coroutine, while showSnackbar
            // suspends until the snackbar is dismissed.
            scope.launch { snackbarHostState.showSnackbar(msg) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { BackButton(onBack = { nav.popBackStack() }) },
                actions = {
                    LabeledIconButton(
                        icon = XionIcons.search,
                        label = "Найти фамилию",
                        onClick = { nav.navigate(FindFamilyRoute) },
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { nav.navigate(CreateFamilyRoute) },
                icon = { Icon(XionIcons.add, null) },
                text = { Text("Создать") },
            )
        },
    ) { padding ->
        val memberships = state.memberships
        // The error screen appears only when no list has loaded yet; if memberships is non-null
        // and a refresh fails, the existing list stays visible.
        when {
            memberships == null && state.error != null ->
                ErrorWithRetry(message = state.error!!, onRetry = vm::retry, modifier = Modifier.padding(padding))

            // A null list with no error is treated as the first load still in progress.
            memberships == null -> LoadingBox(modifier = Modifier.padding(padding))

            else -> PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // The empty state also sits inside PullToRefreshBox, so the user can still pull to
                // reload when there are no memberships.
                if (memberships.isEmpty()) {
                    EmptyFamilies()
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Items are keyed by the membership id, while navigation uses the id of
                        // the family inside the membership.
                        items(memberships, key = { it.id }) { membership ->
                            FamilyCard(
                                membership = membership,
                                onOpen = { nav.navigate(FamilyDetailRoute(membership.family.id)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Универсальный блок «ошибка + Повторить». */
@Composable
fun ErrorWithRetry(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Public helper, so other screens can pass their own modifier, which is applied before
    // fillMaxSize and the 24dp inner padding.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // The minimum height of 48dp keeps the retry button large enough to tap.
        TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 48.dp)) { Text("Повторить") }
    }
}

/** Empty-state без демо-данных; CTA в FAB. */
@Composable
private fun EmptyFamilies() {
    val cs = MaterialTheme.colorScheme
    // verticalScroll gives PullToRefreshBox a scrollable child to receive the pull gesture, and it
    // also lets the text scroll on short screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Icon(XionIcons.accountTree, null, Modifier.size(72.dp), tint = cs.primary.copy(alpha = 0.4f))
        Spacer(Modifier.height(16.dp))
        Text("У вас пока нет фамилий", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            "Создайте свою фамилию (если она совпадает с вашей) или найдите существующую и подайте заявку на вступление.",
            style = MaterialTheme.typography.bodyLarge,
            color = cs.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Карточка семьи: аватар, название и бейджи ролей/статусов. */
@Composable
private fun FamilyCard(membership: Membership, onOpen: () -> Unit) {
    // The card body is built once as a lambda so the clickable and the static Card variants below
    // render the same content.
    val family = membership.family
    // canOpen -> нажатие открывает детальный экран; иначе карточка только информационная.
    val cardContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(family.avatarUrl, family.name, size = 52.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = family.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // Badges reflow in a FlowRow so long labels wrap instead of clipping.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // hubBadges returns either one or two badges, so this row shows a role badge
                    // and, at most, one status badge.
                    hubBadges(membership).forEach { badge -> StatusBadge(badge.text, badge.tone) }
                    // A membership that is flagged approved but also still pending hides the
                    // member count.
                    if (membership.isApproved && !membership.isPending) {
                        // Число участников видно только подтверждённым членам.
                        Text(
                            "${family.membersCount} чел.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // The chevron is shown only for openable cards, matching the clickable Card variant
            // below.
            if (membership.canOpen) {
                Spacer(Modifier.width(8.dp))
                Icon(XionIcons.chevronRight, null)
            }
        }
    }

    // Only memberships with canOpen get an onClick; the others get a plain Card with no click
    // handler.
    if (membership.canOpen) {
        Card(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { cardContent() }
    } else {
        // mergeDescendants makes accessibility services read the avatar, name and badges of a
        // static card as a single item.
        Card(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) { cardContent() }
    }
}

/** Статус-бейджи хаба: мой статус/роль + статус семьи. */
internal fun hubBadges(m: Membership): List<HubBadge> {
    val out = mutableListOf<HubBadge>()
    // The role badge always comes first: moderators get Primary and everyone else gets "Участник"
    // with Secondary.
    out += if (m.isModerator) HubBadge("Модератор", BadgeTone.Primary) else HubBadge("Участник", BadgeTone.Secondary)
    // Only the first matching branch adds a badge, so the member's own pending or rejected status
    // outranks the family's status. For example, a pending member of a rejected family yields
    // "Участник" plus "На модерации", with no "Отклонено".
    when {
        m.isPending -> out += HubBadge("На модерации", BadgeTone.Warning)
        m.isRejected -> out += HubBadge("Отклонено", BadgeTone.Error)
        // Reached only when the member is neither pending nor rejected, so a settled member of a
        // family still awaiting approval sees the same warning badge as a pending member.
        m.family.isAwaitingApproval -> out += HubBadge("На модерации", BadgeTone.Warning)
        m.family.isRejected -> out += HubBadge("Отклонено", BadgeTone.Error)
    }
    // If no status branch matches, the list holds only the role badge.
    return out
}

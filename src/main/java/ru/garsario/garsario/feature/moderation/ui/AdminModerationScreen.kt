@file:OptIn(ExperimentalMaterial3Api::class)

package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.families.ui.ErrorWithRetry
import ru.garsario.garsario.feature.families.ui.LoadingBox
import ru.garsario.garsario.feature.moderation.data.PendingContent
import ru.garsario.garsario.feature.moderation.data.PendingFamily
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Card
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.TextButton

typealias AdminModerationUiState = AdminModerationViewModel.UiState

private val Labels = ComposableSingletonsAdminModerationScreenKt

/**
 * Модерация администратора: новые фамилии и контент (мероприятия, объявления, голосования),
 * ожидающие одобрения. Отклонение — после подтверждения.
 */
@Composable
fun AdminModerationScreen(nav: NavHostController, vm: AdminModerationViewModel = hiltViewModel()) {
    val state = vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val confirm = remember { mutableStateOf<RejectTarget?>(null) }

    LaunchedEffect(vm) { vm.messages.collect(AdminModerationSnackbarCollector(snackbar)) }

    Scaffold(
        topBar = {
            TopAppBar(title = Labels.lambda_346273369, navigationIcon = { BackButton(onBack = { nav.popBackStack() }) })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val s = state.value
        val error = s.error
        when {
            s.loading -> LoadingBox(Modifier.padding(padding))
            error != null -> ErrorWithRetry(error, RetryAction(vm), Modifier.padding(padding))
            else -> PullToRefreshBox(
                isRefreshing = s.refreshing,
                onRefresh = RefreshAction(vm),
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    if (s.empty) item(content = Labels.lambda_1554142755)
                    if (s.families.isNotEmpty()) item { SectionTitle("Новые фамилии") }
                    items(s.families.size, key = { "f" + s.families[it].id }) { i ->
                        PendingFamilyItem(s.families, vm, state, confirm)(this, i)
                    }
                    if (s.content.isNotEmpty()) item { SectionTitle("Контент") }
                    items(s.content.size, key = { "c" + s.content[it].id }) { i ->
                        PendingContentItem(s.content, vm, state, confirm)(this, i)
                    }
                    item(content = Labels.lambda_21337035)
                }
            }
        }
    }

    confirm.value?.let { target ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("Отклонить?") },
            text = {
                Text(
                    when (target) {
                        is RejectTarget.OfFamily -> "Фамилия «${target.family.name}» не будет создана."
                        is RejectTarget.OfContent -> "${target.item.kind.label} «${target.item.title}» не будет опубликовано."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    when (target) {
                        is RejectTarget.OfFamily -> vm.decideFamily(target.family, false)
                        is RejectTarget.OfContent -> vm.decideContent(target.item, false)
                    }
                }, content = Labels.lambda_1731049520)
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }, content = Labels.lambda_750094706) },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/** Пусто: ни фамилий, ни контента на проверке. */
@Composable
internal fun EmptyModeration() {
    Column(
        Modifier.fillMaxWidth().padding(top = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Нет заявок на модерацию",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Фамилия на одобрении: название, описание, создатель и число участников. */
@Composable
internal fun PendingFamilyCard(family: PendingFamily, busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(family.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            family.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Создатель: ${family.creatorName} · участников: ${family.members}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            Decision(busy, onApprove, onReject)
        }
    }
}

/** Запись контента на проверке: вид, заголовок и семья. */
@Composable
internal fun PendingContentCard(content: PendingContent, busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(content.kind.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(content.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(content.familyName, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            Decision(busy, onApprove, onReject)
        }
    }
}

@Composable
private fun Decision(busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(onClick = onApprove, enabled = !busy, modifier = Modifier.weight(1f).heightIn(min = 48.dp), content = Labels.lambda_1047900984)
        OutlinedButton(onClick = onReject, enabled = !busy, modifier = Modifier.weight(1f).heightIn(min = 48.dp), content = Labels.lambda_1334055098)
    }
}

/*
 * Shows a full-screen rules gate that blocks the app until the user accepts the terms or logs out.
 * TermsGateHost reads TermsGateState from a per-user TermsGateViewModel and hands the accept and
 * logout actions to TermsScreen. TermsScreen only renders that state: a short rules summary from
 * TERMS_POINTS, links that pass the state's URLs to rememberOpenLegal, any error text, and two
 * buttons whose enabled flags and labels follow the accepting and loggingOut flags.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.ui.brand.ChionLogo
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Гейт принятия правил: пока [TermsGateState.required] и нет активного звонка, показывает
 * [TermsScreen] на весь экран без возможности уйти по «назад». Единственные действия —
 * «Принимаю» ([TermsGateViewModel.accept]) и «Выйти» ([TermsGateViewModel.logout]).
 */
@Composable
fun TermsGateHost(userId: String, callActive: Boolean) {
    // The key includes userId, so each user gets a separate ViewModel instance and one user's
    // acceptance state is never reused for another.
    val vm = hiltViewModel<TermsGateViewModel>(key = "terms-gate:$userId")
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates pause in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // Nothing is composed when acceptance is not required or a call is active, so an ongoing call
    // is never covered by the gate even if acceptance is still pending.
    if (!state.required || callActive) return
    // The empty handler consumes every back press while the gate is composed; without it, back
    // would reach the screen underneath.
    BackHandler(enabled = true) { /* гейт непробиваем: без кнопки «назад» */ }
    // remember(vm) keeps the same function references across recompositions, so TermsScreen gets
    // stable callbacks until the ViewModel changes.
    TermsScreen(state, onAccept = remember(vm) { vm::accept }, onLogout = remember(vm) { vm::logout })
}

@Composable
fun TermsScreen(state: TermsGateState, onAccept: () -> Unit, onLogout: () -> Unit) {
    val openLegal = rememberOpenLegal()
    val colors = MaterialTheme.colorScheme
    Surface(modifier = Modifier.fillMaxSize(), color = colors.background) {
        // Insets padding comes before verticalScroll, so the scrolling content stays clear of
        // system bars, and the whole page can scroll when the rules do not fit on a small screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChionLogo(size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Правила HEON",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Чтобы пользоваться приложением, примите правила. Коротко:",
                style = MaterialTheme.typography.bodyLarge,
                color = colors.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each Pair is destructured into its icon and its text.
                TERMS_POINTS.forEach { (icon, text) -> RulePoint(icon = icon, text = text) }
            }
            Spacer(Modifier.height(20.dp))
            Text("Полные тексты:", style = MaterialTheme.typography.titleSmall)
            // The lambda is rebuilt whenever state changes, so it always opens the URL from the
            // latest state.
            TextButton(onClick = remember(openLegal, state) { { openLegal(state.urls.terms) } }) {
                Text("Пользовательское соглашение")
            }
            TextButton(onClick = remember(openLegal, state) { { openLegal(state.urls.privacy) } }) {
                Text("Политика конфиденциальности")
            }
            Spacer(Modifier.height(16.dp))
            // Reading state.error into Text is allowed without !! because smart casting applies to
            // a stable val property checked just above.
            if (state.error != null) {
                Text(
                    state.error,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.error,
                )
                Spacer(Modifier.height(8.dp))
            }
            // Both buttons share the same enabled rule: if either accepting or loggingOut is true,
            // neither can be pressed, so accept and logout are never started together or twice.
            Button(
                onClick = onAccept,
                enabled = !state.accepting && !state.loggingOut,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            ) {
                // The spinner replaces the label and uses LocalContentColor, so it matches the
                // button's content color in both enabled and disabled states.
                if (state.accepting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current,
                    )
                } else {
                    Text("Принимаю", style = MaterialTheme.typography.titleMedium)
                }
            }
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = onLogout,
                enabled = !state.accepting && !state.loggingOut,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                // The label switches to "Выходим…" while loggingOut is true, and the button stays
                // disabled by the rule above.
                Text(
                    if (state.loggingOut) "Выходим…" else "Выйти",
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// Короткая выжимка правил; полные тексты открываются по ссылкам на экране.
val TERMS_POINTS: List<Pair<ImageVector, String>> = listOf(
    XionIcons.familyRestroomOutlined to "HEON — для общения родни. Относитесь друг к другу с уважением.",
    XionIcons.errorOutline to "Запрещены оскорбления, угрозы, травля, разжигание ненависти, непристойный и жестокий контент, спам.",
    XionIcons.shieldOutlined to "На любое сообщение, статус, запись, комментарий или человека можно пожаловаться. Администратор рассмотрит жалобу в течение суток: удалит недопустимое и заблокирует нарушителя.",
    XionIcons.removeCircleOutline to "Любого человека можно заблокировать — его сообщения и звонки перестанут к вам приходить.",
    XionIcons.deleteOutline to "Удалить аккаунт можно в любой момент: Настройки → Безопасность → «Удалить аккаунт».",
)

/**
 * Draws one rule line. The icon has no content description because the text next to it carries the
 * meaning. weight(1f) gives the text all the width left after the icon and spacer so long rules
 * wrap, and Alignment.Top keeps the icon beside the first line of wrapped text.
 */
@Composable
private fun RulePoint(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(14.dp))
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

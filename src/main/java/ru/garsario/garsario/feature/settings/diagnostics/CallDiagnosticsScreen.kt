package ru.garsario.garsario.feature.settings.diagnostics

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.motion.Button

/** The call log for manual diagnostics: where the file lies, its last lines, and a button that copies them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CallDiagnosticsScreen(onBack: () -> Unit, vm: CallDiagnosticsViewModel = hiltViewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    @Suppress("DEPRECATION")
    val clipboard = LocalClipboardManager.current
    Scaffold(
        topBar = {
            TopAppBar(title = ComposableSingletonsCallDiagnosticsScreenKt.`lambda-395333123`, navigationIcon = { BackButton(onBack) })
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            if (state.loading) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                Text(state.path?.let { "Файл: $it" } ?: "Журнала пока нет", style = MaterialTheme.typography.bodyMedium)
                SelectionContainer(Modifier.weight(1f).padding(vertical = 12.dp)) {
                    Text(
                        state.tail,
                        modifier = Modifier.verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Button(
                onClick = { clipboard.setText(AnnotatedString(state.copyText)) },
                enabled = state.canCopy,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsCallDiagnosticsScreenKt.`lambda-1276606826`,
            )
        }
    }
}

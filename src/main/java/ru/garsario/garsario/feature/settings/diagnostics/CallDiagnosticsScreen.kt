package ru.garsario.garsario.feature.settings.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.motion.Button

/** The call log's file path and its last lines, with a button that copies them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallDiagnosticsScreen(onBack: () -> Unit) {
    val vm = hiltViewModel<CallDiagnosticsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsCallDiagnosticsScreenKt.`lambda-395333123`,
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            if (state.loading) {
                CircularProgressIndicator(Modifier.padding(24.dp))
                return@Column
            }
            Text(state.path ?: "Журнал ещё не записан", style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("call log", state.copyText))
                },
                enabled = state.canCopy,
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                content = ComposableSingletonsCallDiagnosticsScreenKt.`lambda-1276606826`,
            )
            SelectionContainer(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Text(state.tail, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            }
        }
    }
}

package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/* ─── Separators / loader ───────────────────────────────────────────────── */

@Composable
fun OlderLoader() {
    // clearAndSetSemantics drops the spinner's own progress semantics, so accessibility services
    // read this row as one node carrying only the fixed description.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp)
            .clearAndSetSemantics { contentDescription = "Загружаем более ранние сообщения" },
        contentAlignment = Alignment.Center,
    ) {
        // No progress value is passed, so the indicator spins indefinitely while this loader is
        // shown.
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

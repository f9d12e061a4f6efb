package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.ui.motion.IconButton

@Composable
private fun Breadcrumbs(
    tree: KinTree,
    path: List<String>,
    onJump: (Int) -> Unit
) {
    val state = rememberLazyListState()
    // Keep the newest crumb in view whenever the path grows or shrinks.
    LaunchedEffect(path.size) {
        // Keyed on the size, not the ids, so replacing a crumb with another at the same depth does
        // not scroll again.
        state.scrollToItem(path.lastIndex)
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        state = state,
        contentPadding = PaddingValues(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        itemsIndexed(items = path) { index, id ->
            val kin = tree.byId(id)
            TextButton(
                onClick = { onJump(index) },
                enabled = index != path.lastIndex
            ) {
                Text(
                    text = kin?.initials ?: "?",
                    maxLines = 1,
                )
            }
            // The separator goes only between crumbs. For example, three crumbs show two "›".
            if (index != path.lastIndex) {
                Text("›", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SimpleMessageScreen(
    title: String,
    text: String,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Text(text, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

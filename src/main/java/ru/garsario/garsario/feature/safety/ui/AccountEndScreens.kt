package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.safety.data.AccountEndTexts
import ru.garsario.garsario.feature.safety.data.LegalUrls
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/** Shown instead of sign-in while the account is banned: the reason, rules and support links, and a way out. */
@Composable
fun AccountBlockedScreen(
    message: String?,
    links: LegalUrls,
    onDismiss: () -> Unit,
) {
    val open = rememberOpenLegal()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(XionIcons.block, contentDescription = null, modifier = Modifier.size(56.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(16.dp))
            Text(AccountEndTexts.BANNED_TITLE, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text(AccountEndTexts.bannedText(message), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = { open(links.terms) }, content = AccountEndScreensComposables.rulesRowContent)
            TextButton(onClick = { open(links.support) }, content = AccountEndScreensComposables.supportRowContent)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = AccountEndScreensComposables.logoutButtonContent)
        }
    }
}

/** A card over the sign-in screen after the account was deleted; closing it clears the notice. */
@Composable
fun AccountDeletedBanner(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.secondaryContainer,
        tonalElevation = 3.dp,
    ) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(AccountEndTexts.ACCOUNT_DELETED, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, content = AccountEndScreensComposables.closeIconContent)
        }
    }
}

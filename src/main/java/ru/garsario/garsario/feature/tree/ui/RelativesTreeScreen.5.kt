package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.tree.family.KinPerson

@Composable
private fun FocusHeader(
    person: KinPerson,
    isEgo: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        KinAvatar(
            gender = person.gender,
            avatarUrl = person.avatarUrl,
            size = 52.dp,
            matchedUserId = person.matchedUserId,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width remains after the 52dp avatar and the
        // 12dp gap.
        Column(Modifier.weight(1f)) {
            // An empty fio falls back to a label for the ego and a dash for everyone else, so the
            // header name is never blank.
            Text(
                text = person.fio.ifEmpty { if (isEgo) "Вы" else "—" },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // The years line appears only when birthYear is set; the second argument to
            // treeLifeYears is always null here.
            person.birthYear?.let { by ->
                Text(
                    RuFormats.treeLifeYears(by, null),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
    )
}

/*
 * Holds fixed composable lambdas for the new-chat screen: icons, text-field labels, button
 * contents and list headers. Each is a top-level val, so every reader gets the same lambda
 * instance. The receiver types decide where each one fits: RowScope for Row-based content slots,
 * LazyItemScope for lazy-list items.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

internal val closeIcon: @Composable (() -> Unit) = { Icon(XionIcons.close, "Закрыть") }

internal val groupNameLabel: @Composable (() -> Unit) = { Text(text = "Название группы") }

/**
 * A null content description marks this icon as decorative, so accessibility services skip it.
 */
internal val titleIcon: @Composable (() -> Unit) = { Icon(XionIcons.title, null) }

/**
 * Sized to InputChipDefaults.AvatarSize so it matches the chip's avatar slot.
 */
internal val removeChipIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = XionIcons.close,
        contentDescription = "Убрать",
        modifier = Modifier.size(InputChipDefaults.AvatarSize)
    )
}

internal val nameHintLabel: @Composable (() -> Unit) = {
    Text(text = "Имя, номер, @имя_пользователя")
}

internal val searchIcon: @Composable (() -> Unit) = { Icon(XionIcons.search, null) }

/**
 * Same text as nameHintLabel, but a separate instance, so editing one label leaves the other
 * unchanged.
 */
internal val nameHintLabel2: @Composable (() -> Unit) = {
    Text(text = "Имя, номер, @имя_пользователя")
}

internal val searchIcon2: @Composable (() -> Unit) = { Icon(XionIcons.search, null) }

internal val clearSearchIcon: @Composable (() -> Unit) = {
    Icon(XionIcons.close, "Очистить поиск")
}

internal val retryLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Повторить") }

/**
 * The 12.dp spacer puts a horizontal gap between the icon and the text.
 */
internal val newGroupButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(XionIcons.group, null)
    Spacer(Modifier.width(12.dp))
    Text(text = "Новая группа")
}

/**
 * The LazyItemScope receiver lets this lambda be passed straight as a lazy-list item's content.
 */
internal val frequentContactsHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        text = "Часто общаетесь",
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.titleSmall
    )
}

internal val contactsHeader: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        text = "Контакты HEON",
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.titleSmall
    )
}

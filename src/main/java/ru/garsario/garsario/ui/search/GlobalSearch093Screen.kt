package ru.garsario.garsario.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Each top-level val holds a single lambda instance, so every caller receives the same reference.
 */
internal val searchTitle: @Composable () -> Unit = {
    Text(text = "Поиск")
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.search, contentDescription = null)
}

/**
 * This shares its image with closeSearchIcon; only the content descriptions let screen-reader
 * users tell clearing apart from closing.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.close, contentDescription = "Очистить поиск")
}

internal val closeSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.close, contentDescription = "Закрыть поиск")
}

/**
 * The RowScope receiver means this lambda fits only a Row-scoped content slot, such as a button's.
 */
internal val clearAllButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Очистить всё")
}

/**
 * The LazyItemScope receiver lets this lambda be passed straight as a lazy list item's content.
 */
internal val recentSearchesHint: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Здесь появятся ваши недавние поиски")
}

internal val yourChatsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Ваши чаты", style = MaterialTheme.typography.titleMedium)
}

internal val knownContactsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Известные контакты HEON", style = MaterialTheme.typography.titleMedium)
}

internal val messagesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Сообщения", style = MaterialTheme.typography.titleMedium)
}

/**
 * Tests can find this indicator by the "global-search-loading" tag, so renaming the tag breaks
 * that lookup.
 */
internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(24.dp).testTag("global-search-loading"))
}

internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить поиск")
}

internal val nothingFoundText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Ничего не найдено")
}

internal val searchInProgressText: @Composable LazyItemScope.() -> Unit = {
    Text("Поиск ещё не завершён. Продолжите поиск в остальных сообщениях.")
}

internal val minCharsHint: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Введите не менее двух символов или выберите категорию")
}

internal val chevronRightIcon: @Composable () -> Unit = {
    Icon(imageVector = XionIcons.chevronRight, contentDescription = null)
}

package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A top-level val keeps one lambda instance, reused on every recomposition.
 */
private val progressLambda: @Composable () -> Unit = {
    CircularProgressIndicator()
}

private val cancelLambda: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

/**
 * No RowScope receiver, so this fits slots typed () -> Unit, not button content.
 */
private val profilePhotoTextLambda: @Composable () -> Unit = {
    Text("Фото профиля")
}

private val profilePhotoNotSetLambda: @Composable () -> Unit = {
    Text("Фото профиля не установлено")
}

private val closeLambda: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

private val statusLambda: @Composable RowScope.() -> Unit = {
    Text("Статус")
}

private val profilePhotoButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Фото профиля")
}

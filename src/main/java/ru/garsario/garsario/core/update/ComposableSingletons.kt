/*
 * Holds the fixed Russian texts shown during the app's update flow as stored composable lambdas:
 * button labels such as "Later", "Update", "Restart", "Cancel" and "Open settings", and title and
 * body texts. Each val holds one lambda instance, created once when the object initializes.
 */
package ru.garsario.garsario.core.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so each RowScope lambda
   * here can be passed directly as a button label.
   */
  public val `lambda-1`: @Composable() RowScope.() -> Unit = @Composable() {
    Text("Позже")
  }

  public val `lambda-2`: @Composable() RowScope.() -> Unit = @Composable() {
    Text("Обновить")
  }

  /**
   * These lambdas have no receiver, so they fit slots taking plain composable content, such as a
   * title or body text.
   */
  public val `lambda-3`: @Composable() () -> Unit = @Composable() {
    Text("Обновление готово")
  }

  public val `lambda-4`: @Composable() () -> Unit = @Composable() {
    Text("Новая версия HEON скачана. Перезапустите приложение, чтобы её поставить — это займёт несколько секунд.")
  }

  public val `lambda-5`: @Composable() RowScope.() -> Unit = @Composable() {
    Text("Позже")
  }

  public val `lambda-6`: @Composable() RowScope.() -> Unit = @Composable() {
    Text("Перезапустить")
  }

  public val `lambda-7`: @Composable() () -> Unit = @Composable() {
    Text("Разрешите установку")
  }

  /**
   * This asks the user to allow app installs and says that settings will open next.
   */
  public val `lambda-8`: @Composable() () -> Unit = @Composable() {
    Text("Чтобы обновляться одной кнопкой, разрешите HEON устанавливать приложения. Сейчас откроются настройки — включите там переключатель и вернитесь назад.")
  }

  public val `lambda-9`: @Composable() RowScope.() -> Unit = @Composable() {
    Text("Отмена")
  }

  public val `lambda-10`: @Composable() RowScope.() -> Unit = @Composable() {
    Text("Открыть настройки")
  }

  public val `lambda-11`: @Composable() () -> Unit = @Composable() {
    Text("Скачиваем обновление")
  }

  /**
   * It shows the same text as the lambda at 41 but is a separate instance.
   */
  public val `lambda-12`: @Composable() RowScope.() -> Unit = @Composable() {
    Text("Отмена")
  }
}

/*
 * Supplies the Russian texts for the contact-sending confirmation and the contact-pick failure
 * notice as shared composable lambdas. Row-scoped entries fit button content, and the ones without
 * a receiver fit title or body slots.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsContactAttachmentAction103Kt {

  internal val lambdaMinus20941853: @Composable RowScope.() -> Unit = {
    Text(text = "Отправить")
  }

  internal val lambda1275513061: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda1813489132: @Composable () -> Unit = {
    Text(text = "Отправить контакт?")
  }

  internal val lambda1582466648: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
  }

  internal val lambda659867247: @Composable () -> Unit = {
    Text(text = "Не удалось выбрать контакт")
  }

  /**
   * The failure body tells the user to pick a contact that has a phone number and that no data was
   * sent.
   */
  internal val lambdaMinus14199538: @Composable () -> Unit = {
    Text(text = "Выберите контакт с номером телефона. Данные не отправлены.")
  }
}

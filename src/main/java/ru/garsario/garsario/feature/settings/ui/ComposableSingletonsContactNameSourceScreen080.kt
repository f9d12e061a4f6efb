/*
 * Holds fixed Russian-text composables for the dialogs of the contact-name-source screen. Titles
 * and bodies are typed () -> Unit, and button labels are typed RowScope.() -> Unit so they fit
 * button content slots. Each val lives in an object, so it is created once and every reader gets
 * the same lambda instance. None takes parameters or reads state, so what they show never changes.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Access methods for singleton lambda instances.
internal object `ComposableSingletons$ContactNameSourceScreen080Kt` {

  internal val `lambda$1532020945`: @Composable () -> Unit = @Composable {
    Text(
      text = "Доступ к контактам"
    )
  }

  internal val `lambda$106468360`: @Composable () -> Unit = @Composable {
    Text(
      text = "Доступ не выдан"
    )
  }

  internal val `lambda$56222229`: @Composable () -> Unit = @Composable {
    Text(
      text = "Выбрать этот телефон?"
    )
  }

  /**
   * Body for the denied-access case: access can be granted later in Android settings, and refusing
   * neither deletes saved names nor changes the source.
   */
  internal val `lambda$-199166169`: @Composable () -> Unit = @Composable {
    Text(
      text = "Можно разрешить доступ в настройках Android. Отказ не удаляет ранее сохранённые имена и не меняет источник."
    )
  }

  /**
   * Confirmation body: names from this phone's book replace the synced names of matched users, and
   * any other phone stops updating the list automatically.
   */
  internal val `lambda$-511749994`: @Composable () -> Unit = @Composable {
    Text(
      text = "Этот телефон станет источником имён для ваших устройств. Имена из его телефонной книги заменят синхронизированные имена совпавших пользователей HEON. Другой телефон больше не будет автоматически обновлять этот список. Публичные профили и переписка не изменятся."
    )
  }

  internal val `lambda$-960476148`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Выбрать источник"
    )
  }

  internal val `lambda$-913171599`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Открыть настройки"
    )
  }

  /**
   * Explanation shown before the permission request: granting access alone does not make this
   * phone the name source.
   */
  internal val `lambda$-1815779408`: @Composable () -> Unit = @Composable {
    Text(
      text = "HEON использует номера из телефонной книги для поиска совпавших пользователей. Имена этих пользователей могут синхронизироваться только между устройствами вашего аккаунта. Публичные профили не меняются. Разрешение само по себе не выбирает этот телефон источником."
    )
  }

  internal val `lambda$-1427696006`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Продолжить"
    )
  }

  internal val `lambda$-2096420594`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Отмена"
    )
  }

  internal val `lambda$-1524440657`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Закрыть"
    )
  }

  internal val `lambda$466637880`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Не сейчас"
    )
  }
}

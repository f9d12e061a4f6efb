/*
 * Gathers the fixed content of the channels screen as composable lambdas stored in object
 * properties, so each is built once and every read returns the same instance. Lambdas typed
 * RowScope.() -> Unit fit slots whose content runs in a row, such as button labels. Plain () ->
 * Unit ones fit title, field-label or icon slots. None takes parameters or reads state, so each
 * always draws the same text or icon.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

object `ComposableSingletons$ChannelsScreenKt` {

  internal val `lambda$_954187868`: @Composable () -> Unit = {
    Text(text = "Каналы")
  }

  /**
   * Create action label; another property further down holds the same text as a distinct instance.
   */
  internal val `lambda$861774132`: @Composable RowScope.() -> Unit = {
    Text(text = "Создать")
  }

  internal val `lambda$_708629499`: @Composable () -> Unit = {
    Text(text = "Название или адрес")
  }

  internal val `lambda$1432248391`: @Composable RowScope.() -> Unit = {
    Text(text = "Найти")
  }

  internal val `lambda$767822806`: @Composable RowScope.() -> Unit = {
    Text(text = "Показать ещё")
  }

  internal val `lambda$1317679649`: @Composable RowScope.() -> Unit = {
    Text(text = "Копировать")
  }

  /**
   * Share icon described as forwarding the selected items; a later property reuses the same icon
   * with a channel-sharing description.
   */
  internal val `lambda$981314526`: @Composable () -> Unit = {
    Icon(
      XionIcons.Share,
      contentDescription = "Переслать выбранное"
    )
  }

  /**
   * One of several cancel labels; each is its own property and instance, so editing one leaves the
   * others unchanged.
   */
  internal val `lambda$_961357750`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$1398371637`: @Composable () -> Unit = {
    Icon(
      XionIcons.Share,
      contentDescription = "Поделиться каналом"
    )
  }

  internal val `lambda$_1434387385`: @Composable () -> Unit = {
    Icon(XionIcons.Edit, contentDescription = "Опубликовать")
  }

  internal val `lambda$_530233422`: @Composable RowScope.() -> Unit = {
    Text(text = "Предыдущие публикации")
  }

  internal val `lambda$_801858058`: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }

  internal val `lambda$689611973`: @Composable RowScope.() -> Unit = {
    Text(text = "Настройки канала")
  }

  internal val `lambda$370169980`: @Composable RowScope.() -> Unit = {
    Text(text = "Боты")
  }

  /**
   * Back arrow icon for a navigation slot, described as "Back".
   */
  internal val `lambda$806551049`: @Composable () -> Unit = {
    Icon(XionIcons.ArrowBack, contentDescription = "Назад")
  }

  internal val `lambda$1659667221`: @Composable RowScope.() -> Unit = {
    Text(text = "Подтвердить")
  }

  internal val `lambda$953070615`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$608073558`: @Composable RowScope.() -> Unit = {
    Text(text = "Создать")
  }

  internal val `lambda$_1527809644`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * Title for the new-channel dialog; the properties that follow label its name, address and
   * description fields.
   */
  internal val `lambda$_1566638611`: @Composable () -> Unit = {
    Text(text = "Новый канал")
  }

  internal val `lambda$526908028`: @Composable () -> Unit = {
    Text(text = "Название")
  }

  internal val `lambda$395269477`: @Composable () -> Unit = {
    Text(text = "Адрес")
  }

  /**
   * Hint stating the address rule: 4 to 40 Latin letters, digits or underscores, with a letter
   * first; it only displays the rule as text and checks nothing.
   */
  internal val `lambda$1370534648`: @Composable () -> Unit = {
    Text(
      text = "4–40 латинских букв, цифр или _; первая — буква"
    )
  }

  internal val `lambda$988758148`: @Composable () -> Unit = {
    Text(text = "Описание")
  }

  internal val `lambda$1880982438`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$677284461`: @Composable () -> Unit = {
    Text(text = "Публикация")
  }

  internal val `lambda$1152720830`: @Composable () -> Unit = {
    Text(text = "Текст")
  }

  /**
   * Label for the action that removes attachments, placed among the publication labels.
   */
  internal val `lambda$1730172410`: @Composable RowScope.() -> Unit = {
    Text(text = "Убрать вложения")
  }

  internal val `lambda$363709350`: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить")
  }

  internal val `lambda$_2034278488`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$_828639953`: @Composable () -> Unit = {
    Text(text = "Настройки канала")
  }

  internal val `lambda$_1882748480`: @Composable () -> Unit = {
    Text(text = "Название")
  }

  internal val `lambda$595117751`: @Composable () -> Unit = {
    Text(text = "Описание")
  }

  internal val `lambda$203192204`: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }

  internal val `lambda$1895069475`: @Composable () -> Unit = {
    Text(text = "Боты канала")
  }

  /**
   * Button text saying the user has saved the token, grouped with the channel bots labels.
   */
  internal val `lambda$_1708843131`: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранил токен")
  }

  internal val `lambda$176843109`: @Composable RowScope.() -> Unit = {
    Text(text = "Отключить")
  }

  /**
   * Field label for the new bot's name; the next property labels the create-bot button.
   */
  internal val `lambda$_717523790`: @Composable () -> Unit = {
    Text(text = "Имя нового бота")
  }

  internal val `lambda$1489457265`: @Composable RowScope.() -> Unit = {
    Text(text = "Создать бота")
  }
}

package ru.garsario.garsario.feature.contacts.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val searchAcquaintancesTitle: @Composable () -> Unit = { Text("Поиск знакомых по контактам") }

/**
 * Promises that only phone numbers leave the device, so keep it matching what is uploaded. The
 * blank line sets off the note about the system permission prompt.
 */
private val contactsPermissionInfo: @Composable () -> Unit =
    { Text("HEON прочитает номера телефонов из вашей телефонной книги и отправит их на сервер HEON только для того, чтобы показать, кто из ваших знакомых уже пользуется HEON. Номера не сохраняются на сервере и не передаются третьим лицам. Имена и другие данные контактов не отправляются.\n\nДальше телефон спросит разрешение на доступ к контактам.") }

private val notNowButtonText: @Composable RowScope.() -> Unit = { Text("Не сейчас") }

private val continueButtonText: @Composable RowScope.() -> Unit = { Text("Продолжить") }

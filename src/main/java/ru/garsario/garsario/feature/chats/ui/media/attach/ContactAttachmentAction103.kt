/*
 * Lets the user pick a phone contact with the system picker, reads its display name and number off
 * the main thread, and asks for confirmation before passing the contact to the caller. Three state
 * values drive the flow: the contact awaiting confirmation, a reading flag and an error flag. The
 * picker result sets them, and the two dialogs clear them. The caller's content gets a function
 * that opens the picker, which does nothing while a read is running or a contact is awaiting
 * confirmation. A separate helper copies a confirmed contact's name and number into an attachment.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ContactMetadata110
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Passes the single phone as a one-item list; if clean returns null, both contact fields on the
 * copy become null.
 */
fun contactAttachmentMetadata110(contact: SelectedContact103, attachment: Attachment): Attachment {
    val clean = ContactMetadata110.clean(attachment.kind, contact.name, listOf(contact.phone))
    return attachment.copy(contactName = clean?.name, contactPhones = clean?.phones)
}

@Composable
fun ContactAttachmentAction103(
    onConfirmed: (SelectedContact103) -> Unit,
    content: @Composable (launchPicker: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Confirm calls the latest onConfirmed even if the caller passes a new lambda after the dialog
    // appears.
    val currentOnConfirmed = rememberUpdatedState(onConfirmed)
    var selected by remember { mutableStateOf<SelectedContact103?>(null) }
    var reading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // A cancelled pick or a result without a URI changes no state, so no dialog appears.
        if (result.resultCode != Activity.RESULT_OK || uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts so startPicker refuses a second launch while this read
        // runs.
        reading = true
        scope.launch {
            selected = withContext(Dispatchers.IO) {
                runCatching {
                    // Any failure, from a non-content scheme to a query exception, is turned into
                    // a null selection by getOrNull below.
                    require(uri.scheme == ContentResolver.SCHEME_CONTENT)
                    context.contentResolver.query(
                        uri,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (!cursor.moveToFirst()) return@use null
                        // A missing name or number becomes an empty string, and surrounding
                        // whitespace is trimmed.
                        SelectedContact103(
                            name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).orEmpty().trim(),
                            phone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)).orEmpty().trim(),
                        )
                    }
                }.getOrNull()
            }
            reading = false
            // A null query result, an empty cursor or an exception all end up here as null and
            // show the error dialog.
            error = selected == null
        }
    }
    val startPicker = {
        if (!reading && selected == null) {
            try {
                launcher.launch(
                    Intent(Intent.ACTION_PICK).apply { type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE },
                )
            } catch (e: ActivityNotFoundException) {
                // No app can handle the pick intent.
                error = true
            } catch (e: SecurityException) {
                error = true
            }
        }
    }
    // The picker function is passed out, so the caller decides which control opens it.
    content(startPicker)
    // Confirm clears the selection before calling onConfirmed, so the dialog closes and the picker
    // can open again.
    selected?.let { contact ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = {
                    selected = null
                    currentOnConfirmed.value(contact)
                }) { Text("Отправить контакт") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Отмена") } },
            title = { Text("Контакт будет раскрыт") },
            text = { Text("${contact.name}\n${contact.phone}\n\nБудут отправлены только эти имя и номер в файле контакта.") },
        )
    }
    // Stays open until dismissed; this does not block startPicker.
    if (error) {
        AlertDialog(
            onDismissRequest = { error = false },
            confirmButton = { TextButton(onClick = { error = false }) { Text("Понятно") } },
            title = { Text("Контакт не выбран") },
            text = { Text("Не удалось прочитать данные выбранного контакта.") },
        )
    }
}

/*
 * Raises the app's launch activity from a notification, asks CallApi to show the call screen, then
 * finishes at once.
 */
package ru.garsario.garsario.core.calls.service

import android.content.Intent
import android.os.Bundle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.garsario.garsario.core.calls.CallApi

/** Возврат к свёрнутому звонку из уведомления: поднимает главное окно и открывает экран звонка. */
@AndroidEntryPoint
class CallReturnActivity : Hilt_CallReturnActivity() {
    @Inject lateinit var calls: CallApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no launch intent nothing is started, but the call screen is still requested.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        calls.openCallScreen()
        finish()
    }
}

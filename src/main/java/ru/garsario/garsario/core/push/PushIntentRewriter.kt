/*
 * Rewrites an incoming push receive intent in place. Only the two receive actions are handled.
 * When either flag key equals "1" and a title or body is present, both flag keys are removed and
 * the title and body are copied under KEY_TITLE and KEY_BODY, with the newer key names read before
 * the older ones. Returns true only when the intent was changed.
 */
package ru.garsario.garsario.core.push

import android.content.Intent

internal object PushIntentRewriter {

    const val KEY_TITLE = "xion_title"
    const val KEY_BODY = "xion_body"

    private const val FLAG = "gcm.n.e"
    private const val TITLE = "gcm.n.title"
    private const val BODY = "gcm.n.body"
    private const val FLAG_OLD = "gcm.notification.e"
    private const val TITLE_OLD = "gcm.notification.title"
    private const val BODY_OLD = "gcm.notification.body"

    private const val ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
    private const val ACTION_RECEIVE_DIRECT_BOOT = "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT"

    fun rewrite(intent: Intent): Boolean {
        val action = intent.action
        if (action != ACTION_RECEIVE && action != ACTION_RECEIVE_DIRECT_BOOT) return false
        val extras = intent.extras ?: return false

        val shouldDisplay = extras.getString(FLAG) == "1" ||
            extras.getString(FLAG_OLD) == "1"
        if (!shouldDisplay) return false

        val title = extras.getString(TITLE) ?: extras.getString(TITLE_OLD)
        val body = extras.getString(BODY) ?: extras.getString(BODY_OLD)
        // A flagged intent with neither title nor body keeps its flags untouched.
        if (title == null && body == null) return false

        intent.removeExtra(FLAG)
        intent.removeExtra(FLAG_OLD)
        if (title != null) intent.putExtra(KEY_TITLE, title)
        if (body != null) intent.putExtra(KEY_BODY, body)
        return true
    }
}

/*
 * Packs an IncomingCall into Intent extras and unpacks it again, so the same call data reaches
 * IncomingCallActivity (show, accept) and IncomingCallActionReceiver (decline, silence). The four
 * builders differ only in target component and action string, and each hands the intent to put.
 * The extra keys are private and read is their only reader, so put and read must change together.
 */
package ru.garsario.garsario.feature.calls.incoming

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Намерения, через которые данные звонка передаются к
 * [IncomingCallActivity] / [IncomingCallActionReceiver].
 */
object IncomingCallIntents {

    /**
     * Receivers tell the four requests apart by these action strings, since all of them carry
     * identical extras.
     */
    const val ACTION_SHOW = "ru.garsario.garsario.incoming.SHOW"
    const val ACTION_ACCEPT = "ru.garsario.garsario.incoming.ACCEPT"
    const val ACTION_DECLINE = "ru.garsario.garsario.incoming.DECLINE"
    const val ACTION_SILENCE = "ru.garsario.garsario.incoming.SILENCE"

    private const val EXTRA_ROOM = "incoming_room"
    private const val EXTRA_CALL = "incoming_call"
    private const val EXTRA_CALLER = "incoming_caller"
    private const val EXTRA_VIDEO = "incoming_video"
    private const val EXTRA_AT = "incoming_at"
    private const val EXTRA_CALLER_ID = "incoming_caller_id"
    private const val EXTRA_AVATAR = "incoming_avatar"

    fun screen(context: Context, call: IncomingCall): Intent =
        put(
            Intent(context, IncomingCallActivity::class.java)
                .setAction(ACTION_SHOW),
            call,
        )

    fun accept(context: Context, call: IncomingCall): Intent =
        put(
            Intent(context, IncomingCallActivity::class.java)
                .setAction(ACTION_ACCEPT),
            call,
        )

    fun decline(context: Context, call: IncomingCall): Intent =
        put(
            Intent(context, IncomingCallActionReceiver::class.java)
                .setAction(ACTION_DECLINE),
            call,
        )

    fun silence(context: Context, call: IncomingCall): Intent =
        put(
            Intent(context, IncomingCallActionReceiver::class.java)
                .setAction(ACTION_SILENCE),
            call,
        )

    /**
     * Fills the given intent in place and returns it. Null callerId or avatar values are stored as
     * null, and read gives them back as null.
     */
    fun put(intent: Intent, call: IncomingCall): Intent = intent.apply {
        putExtra(EXTRA_ROOM, call.roomId)
        putExtra(EXTRA_CALL, call.callId)
        putExtra(EXTRA_CALLER, call.callerName)
        putExtra(EXTRA_VIDEO, call.video)
        putExtra(EXTRA_AT, call.receivedAt)
        putExtra(EXTRA_CALLER_ID, call.callerId)
        putExtra(EXTRA_AVATAR, call.callerAvatarUrl)
    }

    /**
     * A null intent, or one without extras, yields null.
     */
    fun read(intent: Intent?): IncomingCall? = read(intent?.extras)

    /**
     * The room id is the one required field: missing or empty means no call. Other fields fall
     * back to defaults: call id becomes "", a blank or missing caller name becomes the fixed
     * label, video becomes false and the time becomes 0.
     */
    fun read(extras: Bundle?): IncomingCall? {
        val bundle = extras ?: return null
        val room = bundle.getString(EXTRA_ROOM).orEmpty()
        if (room.isEmpty()) return null
        return IncomingCall(
            roomId = room,
            callId = bundle.getString(EXTRA_CALL).orEmpty(),
            callerName = bundle.getString(EXTRA_CALLER)?.takeIf { it.isNotBlank() } ?: "Входящий звонок",
            video = bundle.getBoolean(EXTRA_VIDEO, false),
            receivedAt = bundle.getLong(EXTRA_AT, 0L),
            callerId = bundle.getString(EXTRA_CALLER_ID),
            callerAvatarUrl = bundle.getString(EXTRA_AVATAR),
        )
    }
}

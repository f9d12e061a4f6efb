/*
 * Handles the two broadcast actions from the incoming-call notification, fetching its dependencies
 * from the application's Hilt singleton component on each broadcast. The silence action only
 * touches the ringer. The decline action reads the call from the intent and passes it to
 * IncomingCalls, keeping the broadcast alive until the completion callback runs. Any other action
 * is ignored.
 */
package ru.garsario.garsario.feature.calls.incoming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Действия из уведомления о входящем вызове:
 *
 * - **Silence** — только глушит рингтон.
 * - **Decline** — отклоняет вызов через [IncomingCalls.declineFromNotification]; приёмник
 *   остаётся активным через `goAsync()` до завершения отклонения.
 *
 * Зависимости берутся через Hilt entry point ([Deps]).
 */
public class IncomingCallActionReceiver : BroadcastReceiver() {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    public interface Deps {
        public fun ringer(): IncomingCallRinger
        public fun incomingCalls(): IncomingCalls
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "ru.garsario.garsario.incoming.SILENCE" ->
                EntryPointAccessors.fromApplication(context.applicationContext, Deps::class.java).ringer().stop()

            "ru.garsario.garsario.incoming.DECLINE" -> {
                // An intent without a readable call returns before goAsync, so no pending result
                // is left unfinished.
                val call = IncomingCallIntents.read(intent) ?: return
                val deps = EntryPointAccessors.fromApplication(context.applicationContext, Deps::class.java)
                val pending = goAsync()
                deps.incomingCalls().declineFromNotification(call) {
                    // The callback finishes the pending broadcast once the decline completes, and
                    // any exception from finish is discarded there.
                    try {
                        pending.finish()
                    } catch (_: Exception) {
                    }
                }
                return
            }

            else -> Unit
        }
    }
}

/*
 * Supplies WebRtcBackend instances through Dagger's Factory interface. Four stored providers, for
 * an Android Context, a CallLog, a CallEffects129 and a TurnTcpBridgeFactory133, are read on each
 * get and forwarded to newInstance, which passes them unchanged to the WebRtcBackend constructor.
 * Nothing is resolved until get is called, so building the factory itself touches none of the
 * dependencies.
 */
package ru.garsario.garsario.core.calls.engine;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.effects.CallEffects129;
import ru.garsario.garsario.core.calls.log.CallLog;

public final class WebRtcBackend_Factory implements Factory<WebRtcBackend> {
  private final Provider<Context> contextProvider;

  private final Provider<CallLog> logProvider;

  private final Provider<CallEffects129> effectsProvider;

  private final Provider<TurnTcpBridgeFactory133> turnBridgesProvider;

  private WebRtcBackend_Factory(Provider<Context> contextProvider, Provider<CallLog> logProvider,
      Provider<CallEffects129> effectsProvider,
      Provider<TurnTcpBridgeFactory133> turnBridgesProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
    this.effectsProvider = effectsProvider;
    this.turnBridgesProvider = turnBridgesProvider;
  }

  @Override
  public WebRtcBackend get() {
    // Every call resolves all four providers afresh and builds a new WebRtcBackend; the argument
    // order here must match the constructor's.
    return newInstance(contextProvider.get(), logProvider.get(), effectsProvider.get(), turnBridgesProvider.get());
  }

  public static WebRtcBackend_Factory create(Provider<Context> contextProvider,
      Provider<CallLog> logProvider, Provider<CallEffects129> effectsProvider,
      Provider<TurnTcpBridgeFactory133> turnBridgesProvider) {
    return new WebRtcBackend_Factory(contextProvider, logProvider, effectsProvider, turnBridgesProvider);
  }

  public static WebRtcBackend newInstance(Context context, CallLog log, CallEffects129 effects,
      TurnTcpBridgeFactory133 turnBridges) {
    return new WebRtcBackend(context, log, effects, turnBridges);
  }
}

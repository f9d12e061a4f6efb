/*
 * Builds CallSounds objects for dependency injection: create wraps a Context provider, and each
 * get pulls a Context from it and hands it to newInstance, which calls the constructor directly.
 */
package ru.garsario.garsario.core.calls.sound;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallSounds_Factory implements Factory<CallSounds> {
  private final Provider<Context> contextProvider;

  private CallSounds_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallSounds get() {
    // Nothing is cached here, so every get call constructs a new CallSounds.
    return newInstance(contextProvider.get());
  }

  public static CallSounds_Factory create(Provider<Context> contextProvider) {
    return new CallSounds_Factory(contextProvider);
  }

  public static CallSounds newInstance(Context context) {
    return new CallSounds(context);
  }
}

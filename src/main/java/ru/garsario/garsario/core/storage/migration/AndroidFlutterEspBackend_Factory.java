/*
 * Builds AndroidFlutterEspBackend objects for Dagger: each get() call reads a Context from the
 * stored provider and passes it through newInstance to the constructor, so every call returns a
 * new backend.
 */
package ru.garsario.garsario.core.storage.migration;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidFlutterEspBackend_Factory implements Factory<AndroidFlutterEspBackend> {
  /**
   * The provider is asked only inside get(), not when the factory is built.
   */
  private final Provider<Context> contextProvider;

  private AndroidFlutterEspBackend_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidFlutterEspBackend get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidFlutterEspBackend_Factory create(Provider<Context> contextProvider) {
    return new AndroidFlutterEspBackend_Factory(contextProvider);
  }

  public static AndroidFlutterEspBackend newInstance(Context context) {
    return new AndroidFlutterEspBackend(context);
  }
}

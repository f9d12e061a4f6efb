/*
 * Supplies AndroidKeystoreAesKeyUnwrapper objects to Dagger: get() reads a Context from the stored
 * provider and hands it to newInstance, which calls the constructor. The constructor is private,
 * so create() is the way to obtain a factory.
 */
package ru.garsario.garsario.core.storage.migration;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidKeystoreAesKeyUnwrapper_Factory implements Factory<AndroidKeystoreAesKeyUnwrapper> {
  private final Provider<Context> contextProvider;

  private AndroidKeystoreAesKeyUnwrapper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidKeystoreAesKeyUnwrapper get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidKeystoreAesKeyUnwrapper_Factory create(Provider<Context> contextProvider) {
    return new AndroidKeystoreAesKeyUnwrapper_Factory(contextProvider);
  }

  /**
   * Builds a fresh unwrapper on every call, and the factory keeps none, so any sharing must come
   * from scoping outside it.
   */
  public static AndroidKeystoreAesKeyUnwrapper newInstance(Context context) {
    return new AndroidKeystoreAesKeyUnwrapper(context);
  }
}

/*
 * Builds ApkInstaller objects for Dagger: get() takes a Context from the stored provider and
 * passes it through newInstance, returning a new installer every call.
 */
package ru.garsario.garsario.core.update;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ApkInstaller_Factory implements Factory<ApkInstaller> {
  private final Provider<Context> contextProvider;

  private ApkInstaller_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ApkInstaller get() {
    return newInstance(contextProvider.get());
  }

  /**
   * The constructor is private, so callers obtain the factory here.
   */
  public static ApkInstaller_Factory create(Provider<Context> contextProvider) {
    return new ApkInstaller_Factory(contextProvider);
  }

  public static ApkInstaller newInstance(Context context) {
    return new ApkInstaller(context);
  }
}

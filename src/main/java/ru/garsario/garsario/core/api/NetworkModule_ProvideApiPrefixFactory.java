/*
 * Supplies the API prefix string from NetworkModule.provideApiPrefix. The factory has no
 * dependencies, so create always returns the one holder instance. Each get call asks the module
 * again and rejects a null result.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NetworkModule_ProvideApiPrefixFactory implements Factory<String> {
  @Override
  public String get() {
    return provideApiPrefix();
  }

  public static NetworkModule_ProvideApiPrefixFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provideApiPrefix() {
    // checkNotNullFromProvides throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiPrefix());
  }

  private static final class InstanceHolder {
    static final NetworkModule_ProvideApiPrefixFactory INSTANCE = new NetworkModule_ProvideApiPrefixFactory();
  }
}

/*
 * Builds TokenStore from an Android Context and a FlutterSecureStoragePrefs. get resolves both
 * providers on each call and passes them to newInstance, which calls the constructor. create is
 * the only entry point, because the constructor is private.
 */
package ru.garsario.garsario.core.api;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.storage.migration.FlutterSecureStoragePrefs;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class TokenStore_Factory implements Factory<TokenStore> {
  private final Provider<Context> contextProvider;

  private final Provider<FlutterSecureStoragePrefs> secureProvider;

  private TokenStore_Factory(Provider<Context> contextProvider,
      Provider<FlutterSecureStoragePrefs> secureProvider) {
    this.contextProvider = contextProvider;
    this.secureProvider = secureProvider;
  }

  @Override
  public TokenStore get() {
    // Context is resolved before the secure prefs, matching the constructor's parameter order.
    return newInstance(contextProvider.get(), secureProvider.get());
  }

  public static TokenStore_Factory create(Provider<Context> contextProvider,
      Provider<FlutterSecureStoragePrefs> secureProvider) {
    return new TokenStore_Factory(contextProvider, secureProvider);
  }

  // Static, so callers holding both values can build a TokenStore directly without providers.
  public static TokenStore newInstance(Context context, FlutterSecureStoragePrefs secure) {
    return new TokenStore(context, secure);
  }
}

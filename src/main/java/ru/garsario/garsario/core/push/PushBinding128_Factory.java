/*
 * Builds PushBinding128 from a PushBindingApi128, a PushBindingStore128 and TokenStorage. create
 * stores the three providers, and each get resolves them and passes them by position to the
 * constructor through newInstance.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;

public final class PushBinding128_Factory implements Factory<PushBinding128> {
  private final Provider<PushBindingApi128> apiProvider;

  private final Provider<PushBindingStore128> storeProvider;

  private final Provider<TokenStorage> tokensProvider;

  private PushBinding128_Factory(Provider<PushBindingApi128> apiProvider,
      Provider<PushBindingStore128> storeProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.storeProvider = storeProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public PushBinding128 get() {
    // The store comes from storeProvider, so whether PushBinding128 shares a store with other
    // users, such as the association factory below, depends on that provider's scoping.
    return newInstance(apiProvider.get(), storeProvider.get(), tokensProvider.get());
  }

  public static PushBinding128_Factory create(Provider<PushBindingApi128> apiProvider,
      Provider<PushBindingStore128> storeProvider, Provider<TokenStorage> tokensProvider) {
    return new PushBinding128_Factory(apiProvider, storeProvider, tokensProvider);
  }

  /**
   * This builds the binding directly from existing objects, with the parameter order matching the
   * constructor.
   */
  public static PushBinding128 newInstance(PushBindingApi128 api, PushBindingStore128 store,
      TokenStorage tokens) {
    return new PushBinding128(api, store, tokens);
  }
}

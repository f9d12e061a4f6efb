/*
 * Supplies OriginRouting133 from NetworkModule.provideOriginRouting133, using an Android Context
 * and a CoroutineScope. get resolves both providers on each call, context first and scope second,
 * and then calls the module. The result is rejected if null. Its output is what
 * NetworkModule_ProvideBareClientFactory takes as its routing dependency.
 */
package ru.garsario.garsario.core.api;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.net.OriginRouting133;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NetworkModule_ProvideOriginRouting133Factory implements Factory<OriginRouting133> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private NetworkModule_ProvideOriginRouting133Factory(Provider<Context> contextProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public OriginRouting133 get() {
    // Both values are resolved before the module call, so the module always receives a Context and
    // a scope together.
    return provideOriginRouting133(contextProvider.get(), scopeProvider.get());
  }

  public static NetworkModule_ProvideOriginRouting133Factory create(
      Provider<Context> contextProvider, Provider<CoroutineScope> scopeProvider) {
    return new NetworkModule_ProvideOriginRouting133Factory(contextProvider, scopeProvider);
  }

  public static OriginRouting133 provideOriginRouting133(Context context, CoroutineScope scope) {
    // NetworkModule.INSTANCE holds the module whose method builds the routing; a null from it
    // throws here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOriginRouting133(context, scope));
  }
}

/*
 * Creates a new PushWorkJournal128 on each get from the current context and token storage values.
 * create stores the two providers and newInstance calls the constructor.
 */
package ru.garsario.garsario.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;

public final class PushWorkJournal128_Factory implements Factory<PushWorkJournal128> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStorage> tokensProvider;

  private PushWorkJournal128_Factory(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public PushWorkJournal128 get() {
    // Context is resolved before token storage, matching the constructor's parameter order.
    // Neither is deferred.
    return newInstance(contextProvider.get(), tokensProvider.get());
  }

  public static PushWorkJournal128_Factory create(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider) {
    return new PushWorkJournal128_Factory(contextProvider, tokensProvider);
  }

  public static PushWorkJournal128 newInstance(Context context, TokenStorage tokens) {
    return new PushWorkJournal128(context, tokens);
  }
}

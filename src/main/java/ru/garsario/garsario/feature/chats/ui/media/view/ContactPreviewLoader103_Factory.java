/*
 * Builds ContactPreviewLoader103 instances for Dagger from four providers. create() stores the
 * providers once. Each get() resolves a Context, an OkHttpClient and a TokenStorage straight away,
 * but passes the AuthRepository provider on only as a memoizing Lazy. newInstance() is the
 * construction path that get() uses, and callers can also invoke it with their own values.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ContactPreviewLoader103_Factory implements Factory<ContactPreviewLoader103> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private ContactPreviewLoader103_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
  }

  @Override
  public ContactPreviewLoader103 get() {
    // DoubleCheck.lazy puts off resolving AuthRepository until the loader first calls get() on the
    // Lazy, then keeps that one result. The other three values are resolved on every call, and
    // each call constructs a separate loader.
    return newInstance(contextProvider.get(), clientProvider.get(), tokensProvider.get(), DoubleCheck.lazy(authProvider));
  }

  public static ContactPreviewLoader103_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider) {
    return new ContactPreviewLoader103_Factory(contextProvider, clientProvider, tokensProvider, authProvider);
  }

  public static ContactPreviewLoader103 newInstance(Context context, OkHttpClient client,
      TokenStorage tokens, Lazy<AuthRepository> auth) {
    return new ContactPreviewLoader103(context, client, tokens, auth);
  }
}

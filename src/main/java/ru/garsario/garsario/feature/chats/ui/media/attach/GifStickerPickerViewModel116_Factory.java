/*
 * Builds GifStickerPickerViewModel116 for Dagger from four providers: Context, OutboxFiles,
 * TokenStorage and AuthRepository. get() resolves all four at once and passes them positionally to
 * newInstance. Callers outside Dagger can use newInstance directly with ready-made objects.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.OutboxFiles;

public final class GifStickerPickerViewModel116_Factory implements Factory<GifStickerPickerViewModel116> {
  private final Provider<Context> contextProvider;

  private final Provider<OutboxFiles> outboxProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private GifStickerPickerViewModel116_Factory(Provider<Context> contextProvider,
      Provider<OutboxFiles> outboxProvider, Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider) {
    this.contextProvider = contextProvider;
    this.outboxProvider = outboxProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
  }

  @Override
  public GifStickerPickerViewModel116 get() {
    // Providers are read in constructor order. Their types are all distinct, so a mismatched order
    // fails to compile rather than passing the wrong object.
    return newInstance(contextProvider.get(), outboxProvider.get(), tokensProvider.get(), authProvider.get());
  }

  public static GifStickerPickerViewModel116_Factory create(Provider<Context> contextProvider,
      Provider<OutboxFiles> outboxProvider, Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider) {
    return new GifStickerPickerViewModel116_Factory(contextProvider, outboxProvider, tokensProvider, authProvider);
  }

  /**
   * No null checks happen here; whatever the caller passes goes straight into the view model's
   * constructor.
   */
  public static GifStickerPickerViewModel116 newInstance(Context context, OutboxFiles outbox,
      TokenStorage tokens, AuthRepository auth) {
    return new GifStickerPickerViewModel116(context, outbox, tokens, auth);
  }
}

/*
 * Builds VoiceListeningStore objects for Dagger from a Context provider. get() resolves the
 * Context on each call and delegates to newInstance(), which also serves direct construction.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VoiceListeningStore_Factory implements Factory<VoiceListeningStore> {
  private final Provider<Context> contextProvider;

  private VoiceListeningStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VoiceListeningStore get() {
    return newInstance(contextProvider.get());
  }

  // create() only stores the provider, and no Context is requested until get() runs.
  public static VoiceListeningStore_Factory create(Provider<Context> contextProvider) {
    return new VoiceListeningStore_Factory(contextProvider);
  }

  public static VoiceListeningStore newInstance(Context context) {
    return new VoiceListeningStore(context);
  }
}

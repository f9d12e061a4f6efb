/*
 * Builds FlutterSecureStoragePrefs for Dagger from four providers: Context, a FlutterEspBackend, a
 * LegacyAesKeyUnwrapper and a coroutine dispatcher. The fields hold providers rather than objects,
 * so nothing is resolved until get() runs. Then each provider is read once, in declaration order,
 * and the results go to newInstance, which calls the constructor, giving a new prefs object per
 * call.
 */
package ru.garsario.garsario.core.storage.migration;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class FlutterSecureStoragePrefs_Factory implements Factory<FlutterSecureStoragePrefs> {
  private final Provider<Context> contextProvider;

  /**
   * Typed as FlutterEspBackend, so the prefs receive whatever the graph binds to that type.
   */
  private final Provider<FlutterEspBackend> backendProvider;

  private final Provider<LegacyAesKeyUnwrapper> keyUnwrapperProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private FlutterSecureStoragePrefs_Factory(Provider<Context> contextProvider,
      Provider<FlutterEspBackend> backendProvider,
      Provider<LegacyAesKeyUnwrapper> keyUnwrapperProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.backendProvider = backendProvider;
    this.keyUnwrapperProvider = keyUnwrapperProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public FlutterSecureStoragePrefs get() {
    return newInstance(contextProvider.get(), backendProvider.get(), keyUnwrapperProvider.get(), ioProvider.get());
  }

  public static FlutterSecureStoragePrefs_Factory create(Provider<Context> contextProvider,
      Provider<FlutterEspBackend> backendProvider,
      Provider<LegacyAesKeyUnwrapper> keyUnwrapperProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new FlutterSecureStoragePrefs_Factory(contextProvider, backendProvider, keyUnwrapperProvider, ioProvider);
  }

  public static FlutterSecureStoragePrefs newInstance(Context context,
      FlutterEspBackend backend, LegacyAesKeyUnwrapper keyUnwrapper, CoroutineDispatcher io) {
    return new FlutterSecureStoragePrefs(context, backend, keyUnwrapper, io);
  }
}

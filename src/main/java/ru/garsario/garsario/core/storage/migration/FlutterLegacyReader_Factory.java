/*
 * Creates FlutterLegacyReader objects for Dagger from three providers: a Context, the
 * FlutterSecureStoragePrefs reader and a coroutine dispatcher. Each get() call asks every provider
 * for a value, in field order, and passes the results to newInstance, which only forwards them to
 * the constructor.
 */
package ru.garsario.garsario.core.storage.migration;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class FlutterLegacyReader_Factory implements Factory<FlutterLegacyReader> {
  private final Provider<Context> contextProvider;

  private final Provider<FlutterSecureStoragePrefs> securePrefsProvider;

  /**
   * The dispatcher handed to the reader comes from the graph, not from this factory.
   */
  private final Provider<CoroutineDispatcher> ioProvider;

  private FlutterLegacyReader_Factory(Provider<Context> contextProvider,
      Provider<FlutterSecureStoragePrefs> securePrefsProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public FlutterLegacyReader get() {
    // A new reader results from each call, and the providers are consulted only now, not at
    // create() time.
    return newInstance(contextProvider.get(), securePrefsProvider.get(), ioProvider.get());
  }

  public static FlutterLegacyReader_Factory create(Provider<Context> contextProvider,
      Provider<FlutterSecureStoragePrefs> securePrefsProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new FlutterLegacyReader_Factory(contextProvider, securePrefsProvider, ioProvider);
  }

  public static FlutterLegacyReader newInstance(Context context,
      FlutterSecureStoragePrefs securePrefs, CoroutineDispatcher io) {
    return new FlutterLegacyReader(context, securePrefs, io);
  }
}

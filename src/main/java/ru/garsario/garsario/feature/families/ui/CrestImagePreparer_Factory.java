/*
 * Builds CrestImagePreparer from an Android Context and a CoroutineDispatcher, each taken from a
 * provider. create() stores the providers, and get() resolves them on every call and passes them
 * to newInstance.
 */
package ru.garsario.garsario.feature.families.ui;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CrestImagePreparer_Factory implements Factory<CrestImagePreparer> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private CrestImagePreparer_Factory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public CrestImagePreparer get() {
    // The Context comes first and the dispatcher second, as the constructor expects, and nothing
    // is reused between calls.
    return newInstance(contextProvider.get(), ioProvider.get());
  }

  public static CrestImagePreparer_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new CrestImagePreparer_Factory(contextProvider, ioProvider);
  }

  public static CrestImagePreparer newInstance(Context context, CoroutineDispatcher io) {
    return new CrestImagePreparer(context, io);
  }
}

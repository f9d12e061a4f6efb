/*
 * Builds CallOverLockScreen objects for the dependency graph. get pulls a Context and a
 * CoroutineScope from their providers at call time, but passes CallApi on only as a Lazy, so the
 * API object is not requested until the lock-screen code first asks for it. create stores the
 * providers once, and newInstance builds directly from values the caller already holds.
 */
package ru.garsario.garsario.feature.calls.incoming;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.calls.CallApi;

public final class CallOverLockScreen_Factory implements Factory<CallOverLockScreen> {
  private final Provider<Context> contextProvider;

  private final Provider<CallApi> callApiProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private CallOverLockScreen_Factory(Provider<Context> contextProvider,
      Provider<CallApi> callApiProvider, Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.callApiProvider = callApiProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public CallOverLockScreen get() {
    // DoubleCheck.lazy caches the first CallApi it obtains, so repeated get calls on that Lazy
    // return one instance; each call here makes a fresh Lazy.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(callApiProvider), scopeProvider.get());
  }

  public static CallOverLockScreen_Factory create(Provider<Context> contextProvider,
      Provider<CallApi> callApiProvider, Provider<CoroutineScope> scopeProvider) {
    return new CallOverLockScreen_Factory(contextProvider, callApiProvider, scopeProvider);
  }

  public static CallOverLockScreen newInstance(Context context, Lazy<CallApi> callApi,
      CoroutineScope scope) {
    return new CallOverLockScreen(context, callApi, scope);
  }
}

/*
 * Builds CallNoticesViewModel from a CallNotices instance and a CallApi. create stores both
 * providers, and each get resolves them and hands them to newInstance, which calls the view model
 * constructor with the same argument order.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;

public final class CallNoticesViewModel_Factory implements Factory<CallNoticesViewModel> {
  private final Provider<CallNotices> noticesProvider;

  private final Provider<CallApi> callApiProvider;

  private CallNoticesViewModel_Factory(Provider<CallNotices> noticesProvider,
      Provider<CallApi> callApiProvider) {
    this.noticesProvider = noticesProvider;
    this.callApiProvider = callApiProvider;
  }

  @Override
  public CallNoticesViewModel get() {
    // Providers are resolved on every call, so each view model receives whatever instances the
    // providers return at that time.
    return newInstance(noticesProvider.get(), callApiProvider.get());
  }

  public static CallNoticesViewModel_Factory create(Provider<CallNotices> noticesProvider,
      Provider<CallApi> callApiProvider) {
    return new CallNoticesViewModel_Factory(noticesProvider, callApiProvider);
  }

  public static CallNoticesViewModel newInstance(CallNotices notices, CallApi callApi) {
    return new CallNoticesViewModel(notices, callApi);
  }
}

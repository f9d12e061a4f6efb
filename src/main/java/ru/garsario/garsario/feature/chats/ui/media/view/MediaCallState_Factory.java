/*
 * Creates MediaCallState objects for Dagger from a CallApi provider. get() resolves the CallApi
 * and passes it through newInstance(), which can also build one directly.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MediaCallState_Factory implements Factory<MediaCallState> {
  private final Provider<CallApi> callsProvider;

  private MediaCallState_Factory(Provider<CallApi> callsProvider) {
    this.callsProvider = callsProvider;
  }

  @Override
  public MediaCallState get() {
    // CallApi is resolved on every call rather than deferred, and each call constructs a new
    // MediaCallState.
    return newInstance(callsProvider.get());
  }

  public static MediaCallState_Factory create(Provider<CallApi> callsProvider) {
    return new MediaCallState_Factory(callsProvider);
  }

  public static MediaCallState newInstance(CallApi calls) {
    return new MediaCallState(calls);
  }
}

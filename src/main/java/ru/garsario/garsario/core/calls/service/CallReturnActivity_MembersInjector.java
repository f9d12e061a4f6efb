/*
 * Assigns a CallApi, resolved from the stored provider, to the calls field of an existing
 * CallReturnActivity. injectMembers reads the provider on every call and delegates to the static
 * injectCalls, which other code can also call with a ready CallApi.
 */
package ru.garsario.garsario.core.calls.service;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;

public final class CallReturnActivity_MembersInjector implements MembersInjector<CallReturnActivity> {
  private final Provider<CallApi> callsProvider;

  private CallReturnActivity_MembersInjector(Provider<CallApi> callsProvider) {
    this.callsProvider = callsProvider;
  }

  @Override
  public void injectMembers(CallReturnActivity instance) {
    injectCalls(instance, callsProvider.get());
  }

  public static MembersInjector<CallReturnActivity> create(Provider<CallApi> callsProvider) {
    return new CallReturnActivity_MembersInjector(callsProvider);
  }

  public static void injectCalls(CallReturnActivity instance, CallApi calls) {
    instance.calls = calls;
  }
}

/*
 * Fills the calls and log fields of an already constructed CallForegroundService, since this
 * injector never creates the service. injectMembers resolves a CallApi and a CallLog from the
 * stored providers and assigns them through the static injectCalls and injectLog setters, which
 * can also be used one at a time.
 */
package ru.garsario.garsario.core.calls.service;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.calls.log.CallLog;

public final class CallForegroundService_MembersInjector implements MembersInjector<CallForegroundService> {
  private final Provider<CallApi> callsProvider;

  private final Provider<CallLog> logProvider;

  private CallForegroundService_MembersInjector(Provider<CallApi> callsProvider,
      Provider<CallLog> logProvider) {
    this.callsProvider = callsProvider;
    this.logProvider = logProvider;
  }

  @Override
  public void injectMembers(CallForegroundService instance) {
    injectCalls(instance, callsProvider.get());
    injectLog(instance, logProvider.get());
  }

  public static MembersInjector<CallForegroundService> create(Provider<CallApi> callsProvider,
      Provider<CallLog> logProvider) {
    return new CallForegroundService_MembersInjector(callsProvider, logProvider);
  }

  public static void injectCalls(CallForegroundService instance, CallApi calls) {
    // Writes the field directly, so calls must be reachable from this package; a second injection
    // overwrites the earlier value.
    instance.calls = calls;
  }

  public static void injectLog(CallForegroundService instance, CallLog log) {
    instance.log = log;
  }
}

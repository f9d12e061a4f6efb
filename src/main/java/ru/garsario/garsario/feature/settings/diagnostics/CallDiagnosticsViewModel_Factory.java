/*
 * Builds CallDiagnosticsViewModel from a CallLog. Each get() fetches the log from its provider and
 * calls newInstance(), so every call returns a new view model.
 */
package ru.garsario.garsario.feature.settings.diagnostics;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.log.CallLog;

public final class CallDiagnosticsViewModel_Factory implements Factory<CallDiagnosticsViewModel> {
  private final Provider<CallLog> callLogProvider;

  private CallDiagnosticsViewModel_Factory(Provider<CallLog> callLogProvider) {
    this.callLogProvider = callLogProvider;
  }

  @Override
  public CallDiagnosticsViewModel get() {
    return newInstance(callLogProvider.get());
  }

  /**
   * The constructor is private, so create() is the entry point that captures the provider.
   */
  public static CallDiagnosticsViewModel_Factory create(Provider<CallLog> callLogProvider) {
    return new CallDiagnosticsViewModel_Factory(callLogProvider);
  }

  public static CallDiagnosticsViewModel newInstance(CallLog callLog) {
    return new CallDiagnosticsViewModel(callLog);
  }
}

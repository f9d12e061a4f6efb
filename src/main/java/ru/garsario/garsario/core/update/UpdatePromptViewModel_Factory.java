/*
 * Builds UpdatePromptViewModel from an UpdateService and a CallApi, both read from their providers
 * each time get() runs and passed through newInstance to the constructor. Each call returns a new
 * view model, because this factory caches nothing.
 */
package ru.garsario.garsario.core.update;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;

public final class UpdatePromptViewModel_Factory implements Factory<UpdatePromptViewModel> {
  private final Provider<UpdateService> serviceProvider;

  private final Provider<CallApi> callsProvider;

  private UpdatePromptViewModel_Factory(Provider<UpdateService> serviceProvider,
      Provider<CallApi> callsProvider) {
    this.serviceProvider = serviceProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public UpdatePromptViewModel get() {
    return newInstance(serviceProvider.get(), callsProvider.get());
  }

  public static UpdatePromptViewModel_Factory create(Provider<UpdateService> serviceProvider,
      Provider<CallApi> callsProvider) {
    return new UpdatePromptViewModel_Factory(serviceProvider, callsProvider);
  }

  /**
   * Builds the view model directly when both dependencies are already at hand.
   */
  public static UpdatePromptViewModel newInstance(UpdateService service, CallApi calls) {
    return new UpdatePromptViewModel(service, calls);
  }
}

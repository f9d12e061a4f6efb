/*
 * Creates CallsLogViewModel instances from a CallsLogRepository, a CallApi and a
 * ContactNameLookup. The constructor is private, so the factory is obtained through create. Each
 * get resolves all three providers at that moment and forwards them through newInstance to the
 * view model constructor.
 */
package ru.garsario.garsario.feature.calls.log;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup;

public final class CallsLogViewModel_Factory implements Factory<CallsLogViewModel> {
  private final Provider<CallsLogRepository> repoProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<ContactNameLookup> contactNamesProvider;

  private CallsLogViewModel_Factory(Provider<CallsLogRepository> repoProvider,
      Provider<CallApi> callsProvider, Provider<ContactNameLookup> contactNamesProvider) {
    this.repoProvider = repoProvider;
    this.callsProvider = callsProvider;
    this.contactNamesProvider = contactNamesProvider;
  }

  @Override
  public CallsLogViewModel get() {
    // Providers are read on every call, so each new view model receives whatever instances the
    // providers hand out at that time.
    return newInstance(repoProvider.get(), callsProvider.get(), contactNamesProvider.get());
  }

  public static CallsLogViewModel_Factory create(Provider<CallsLogRepository> repoProvider,
      Provider<CallApi> callsProvider, Provider<ContactNameLookup> contactNamesProvider) {
    return new CallsLogViewModel_Factory(repoProvider, callsProvider, contactNamesProvider);
  }

  /**
   * Static so a view model can be built from ready-made dependencies without going through
   * providers.
   */
  public static CallsLogViewModel newInstance(CallsLogRepository repo, CallApi calls,
      ContactNameLookup contactNames) {
    return new CallsLogViewModel(repo, calls, contactNames);
  }
}

/*
 * Adapts CallScreenViewModel_Factory to the CallScreenViewModel.Factory interface. create(route)
 * forwards the route to the delegate's get, which resolves the remaining dependencies.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import ru.garsario.garsario.app.nav.CallRoute;

public final class CallScreenViewModel_Factory_Impl implements CallScreenViewModel.Factory {
  private final CallScreenViewModel_Factory delegateFactory;

  CallScreenViewModel_Factory_Impl(CallScreenViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public CallScreenViewModel create(CallRoute route) {
    // The delegate builds a new view model on each call; this adapter only forwards the route.
    return delegateFactory.get(route);
  }

  public static Provider<CallScreenViewModel.Factory> create(
      CallScreenViewModel_Factory delegateFactory) {
    // Wraps a new adapter in an InstanceFactory typed as javax.inject.Provider; that provider
    // returns this one adapter on every get.
    return InstanceFactory.create(new CallScreenViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<CallScreenViewModel.Factory> createFactoryProvider(
      CallScreenViewModel_Factory delegateFactory) {
    // Same as above, but typed as dagger.internal.Provider.
    return InstanceFactory.create(new CallScreenViewModel_Factory_Impl(delegateFactory));
  }
}

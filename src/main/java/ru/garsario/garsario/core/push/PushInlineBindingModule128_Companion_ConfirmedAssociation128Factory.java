/*
 * Supplies PushCurrentAssociation128 by passing a PushBindingStore128 to the companion's
 * confirmedAssociation128 method. get resolves the store and delegates to the static method.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PushInlineBindingModule128_Companion_ConfirmedAssociation128Factory implements Factory<PushCurrentAssociation128> {
  private final Provider<PushBindingStore128> storeProvider;

  private PushInlineBindingModule128_Companion_ConfirmedAssociation128Factory(
      Provider<PushBindingStore128> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public PushCurrentAssociation128 get() {
    // The store is resolved on every call, so each get derives the association from the store
    // instance that the provider returns at that moment.
    return confirmedAssociation128(storeProvider.get());
  }

  public static PushInlineBindingModule128_Companion_ConfirmedAssociation128Factory create(
      Provider<PushBindingStore128> storeProvider) {
    return new PushInlineBindingModule128_Companion_ConfirmedAssociation128Factory(storeProvider);
  }

  public static PushCurrentAssociation128 confirmedAssociation128(PushBindingStore128 store) {
    // A null result from the companion method throws a NullPointerException here, so consumers of
    // this binding never receive null. That holds for the Optional injected into PushInline128 as
    // well, when it is supplied by this binding.
    return Preconditions.checkNotNullFromProvides(PushInlineBindingModule128.Companion.confirmedAssociation128(store));
  }
}

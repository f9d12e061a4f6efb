/*
 * Supplies the constant true for AccountEndViewModel's key-set entry through one shared factory
 * instance.
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.Factory;

public final class AccountEndViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AccountEndViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialised on first use, so the single instance is created once without
    // explicit locking.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AccountEndViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AccountEndViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AccountEndViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

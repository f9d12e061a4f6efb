/*
 * Supplies ContactNameSourceViewModel080's key-set value through one shared factory. Its get()
 * boxes KeyModule.provide(), which returns true.
 */
package ru.garsario.garsario.feature.settings.ui;

import dagger.internal.Factory;

public final class ContactNameSourceViewModel080_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ContactNameSourceViewModel080_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ContactNameSourceViewModel080_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is created on the first create() call, and class initialisation makes
   * that step thread-safe.
   */
  private static final class InstanceHolder {
    static final ContactNameSourceViewModel080_HiltModules_KeyModule_ProvideFactory INSTANCE = new ContactNameSourceViewModel080_HiltModules_KeyModule_ProvideFactory();
  }
}

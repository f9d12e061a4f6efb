/*
 * Supplies KeyModule's entry as a boxed Boolean through one shared factory instance. The module
 * method always returns true, so get always yields true.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.Factory;

public final class ArchivedChatsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ArchivedChatsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ArchivedChatsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder on first access, so the single instance is built only when
   * create is first called.
   */
  private static final class InstanceHolder {
    static final ArchivedChatsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ArchivedChatsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

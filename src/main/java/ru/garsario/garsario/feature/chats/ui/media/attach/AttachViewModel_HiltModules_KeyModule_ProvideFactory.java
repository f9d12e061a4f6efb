/*
 * Exposes KeyModule.provide() as a Factory. get() boxes its constant result, and create() always
 * returns one shared instance instead of a new factory.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

import dagger.internal.Factory;

public final class AttachViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AttachViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AttachViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized only on the first create() call, and JVM class initialization
   * makes that one-time and thread-safe.
   */
  private static final class InstanceHolder {
    static final AttachViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AttachViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Wraps KeyModule.provide() as a stateless Factory<Boolean>, and every caller shares one instance
 * through a holder class.
 */
package ru.garsario.garsario.feature.chats.ui.search;

import dagger.internal.Factory;

public final class MessageSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive boolean from provide() to fit the Factory<Boolean> return type.
    return provide();
  }

  public static MessageSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class loads on the first create() call, which builds the single instance lazily
    // under class initialization's thread-safety.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MessageSearchViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final MessageSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MessageSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Exposes KeyModule.provide() as a stateless Factory<Boolean>, and every caller shares one
 * instance.
 */
package ru.garsario.garsario.feature.chats.ui.newchat;

import dagger.internal.Factory;

public final class NewChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result of provide() to fit the Factory<Boolean> interface.
    return provide();
  }

  public static NewChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is loaded on first use, so the single instance is created then, and class
    // initialization makes that creation thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NewChatViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final NewChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NewChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Lets Dagger obtain the key-set flag for AdminChatViewModel through the Factory interface. get
 * and provide both delegate to KeyModule.provide, and create returns one shared factory.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.Factory;

public final class AdminChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AdminChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AdminChatViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is loaded only when create first reads INSTANCE, so one factory is built
   * lazily and reused after that.
   */
  private static final class InstanceHolder {
    static final AdminChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AdminChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Wraps KeyModule.provide in a Dagger Factory of Boolean so the key-set entry can be handed out as
 * a provider; the factory holds no state, so create returns one shared instance.
 */
package ru.garsario.garsario.feature.chats.ui.info;

import dagger.internal.Factory;

public final class ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatInfoViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatInfoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

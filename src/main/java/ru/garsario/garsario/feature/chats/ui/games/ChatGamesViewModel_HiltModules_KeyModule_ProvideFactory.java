/*
 * Wraps KeyModule.provide in a Dagger Factory of Boolean so the key-set entry can be handed out as
 * a provider; the factory holds no state, so create returns one shared instance.
 */
package ru.garsario.garsario.feature.chats.ui.games;

import dagger.internal.Factory;

public final class ChatGamesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatGamesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatGamesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ChatGamesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatGamesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

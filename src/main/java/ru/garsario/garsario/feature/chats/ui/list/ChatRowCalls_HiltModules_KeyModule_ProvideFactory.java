/*
 * Exposes KeyModule's always-true entry as a boxed Boolean through one shared factory. create
 * returns the instance held by the nested holder class, which the JVM builds on first access.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.Factory;

public final class ChatRowCalls_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatRowCalls_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatRowCalls_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ChatRowCalls_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatRowCalls_HiltModules_KeyModule_ProvideFactory();
  }
}

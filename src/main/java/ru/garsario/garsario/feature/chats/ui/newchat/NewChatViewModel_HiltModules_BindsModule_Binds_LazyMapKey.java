/*
 * Holds the class name used as the lazy map key for the binds entry, plus a field typed as
 * NewChatViewModel that keeps that class referenced.
 */
package ru.garsario.garsario.feature.chats.ui.newchat;

public final class NewChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NewChatViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.newchat.NewChatViewModel";
}

/*
 * Holds the class name used as the lazy map key for the key set entry, plus a field that keeps
 * NewChatViewModel referenced.
 */
package ru.garsario.garsario.feature.chats.ui.newchat;

public final class NewChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NewChatViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.newchat.NewChatViewModel";
}

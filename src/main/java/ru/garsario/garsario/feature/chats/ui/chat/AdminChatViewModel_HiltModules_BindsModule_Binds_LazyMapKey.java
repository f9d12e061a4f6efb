/*
 * Holds the class name string that keys AdminChatViewModel's BindsModule entry in the lazy
 * class-key map.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

public final class AdminChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AdminChatViewModel keepFieldType;

  public static String lazyClassKeyName =
      "ru.garsario.garsario.feature.chats.ui.chat.AdminChatViewModel";
}

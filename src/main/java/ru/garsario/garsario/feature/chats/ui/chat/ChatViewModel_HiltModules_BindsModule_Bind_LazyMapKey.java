/*
 * Holds the class name string that keys ChatViewModel's assisted BindsModule entry in the lazy
 * class-key map.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

public final class ChatViewModel_HiltModules_BindsModule_Bind_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName =
      "ru.garsario.garsario.feature.chats.ui.chat.ChatViewModel";
}

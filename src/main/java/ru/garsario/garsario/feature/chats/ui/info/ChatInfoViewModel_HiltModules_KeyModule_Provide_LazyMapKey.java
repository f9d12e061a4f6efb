/*
 * Keeps the view model's fully qualified name as the string key for KeyModule's key-set entry.
 */
package ru.garsario.garsario.feature.chats.ui.info;

public final class ChatInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel";

  static ChatInfoViewModel keepFieldType;
}

/*
 * Keeps the view model's fully qualified name as the string key for KeyModule's key-set entry.
 */
package ru.garsario.garsario.feature.chats.ui.games;

public final class ChatGamesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.games.ChatGamesViewModel";

  static ChatGamesViewModel keepFieldType;
}

/*
 * Stores the class name that acts as the lazy map key for the key set entry, plus a field that
 * keeps MessageSearchViewModel referenced.
 */
package ru.garsario.garsario.feature.chats.ui.search;

public final class MessageSearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MessageSearchViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.search.MessageSearchViewModel";
}

/*
 * Keeps the view model's fully qualified name as a string, the key under which BindsModule's map
 * entry is filed.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

public final class RecipientNamesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.chat.RecipientNamesViewModel";

  static RecipientNamesViewModel keepFieldType;
}

/*
 * Gives the BindsModule map entry its class key as a plain string name, with a static field typed
 * to AttachViewModel.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

public final class AttachViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AttachViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel";
}

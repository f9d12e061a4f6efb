package ru.garsario.garsario.feature.chats.ui.media.attach;

/**
 * Supplies the KeyModule key-set entry's class key as a string naming
 * GifStickerPickerViewModel116, with a static field of that type.
 */
public final class GifStickerPickerViewModel116_HiltModules_KeyModule_Provide_LazyMapKey {
  static GifStickerPickerViewModel116 keepFieldType;

  public static String lazyClassKeyName = "ru.garsario.garsario.feature.chats.ui.media.attach.GifStickerPickerViewModel116";
}

/*
 * Wraps GifStickerPickerViewModel116_HiltModules.KeyModule.provide() as a Factory<Boolean>.
 * create() returns a single lazily built instance, and get() autoboxes the constant true on each
 * call.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

import dagger.internal.Factory;

public final class GifStickerPickerViewModel116_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GifStickerPickerViewModel116_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GifStickerPickerViewModel116_HiltModules.KeyModule.provide();
  }

  /**
   * Holds the singleton so it is created on first use; JVM class-loading rules guarantee one
   * instance even under concurrent create() calls.
   */
  private static final class InstanceHolder {
    static final GifStickerPickerViewModel116_HiltModules_KeyModule_ProvideFactory INSTANCE = new GifStickerPickerViewModel116_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Supplies ContactPreviewSessionHook103 objects to Dagger. Each hook receives a Lazy over the
 * ContactPreviewLoader103 provider instead of a ready loader.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ContactPreviewSessionHook103_Factory implements Factory<ContactPreviewSessionHook103> {
  private final Provider<ContactPreviewLoader103> previewsProvider;

  private ContactPreviewSessionHook103_Factory(
      Provider<ContactPreviewLoader103> previewsProvider) {
    this.previewsProvider = previewsProvider;
  }

  @Override
  public ContactPreviewSessionHook103 get() {
    // A new DoubleCheck wrapper is made on each get(). The loader is therefore not requested from
    // the provider until the hook first calls get() on it, and each hook then keeps its own
    // result.
    return newInstance(DoubleCheck.lazy(previewsProvider));
  }

  public static ContactPreviewSessionHook103_Factory create(
      Provider<ContactPreviewLoader103> previewsProvider) {
    return new ContactPreviewSessionHook103_Factory(previewsProvider);
  }

  public static ContactPreviewSessionHook103 newInstance(
      Lazy<ContactPreviewLoader103> previews) {
    return new ContactPreviewSessionHook103(previews);
  }
}

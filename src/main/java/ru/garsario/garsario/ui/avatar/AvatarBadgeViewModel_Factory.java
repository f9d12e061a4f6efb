/*
 * Builds AvatarBadgeViewModel objects from one AvatarBadgeStore provider: get asks the provider
 * for a store on every call and wraps it in a new view model through newInstance.
 */
package ru.garsario.garsario.ui.avatar;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AvatarBadgeViewModel_Factory implements Factory<AvatarBadgeViewModel> {
  private final Provider<AvatarBadgeStore> storeProvider;

  private AvatarBadgeViewModel_Factory(Provider<AvatarBadgeStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public AvatarBadgeViewModel get() {
    // Whether several view models share one store depends on the store's binding, because the
    // provider is queried anew each time.
    return newInstance(storeProvider.get());
  }

  public static AvatarBadgeViewModel_Factory create(Provider<AvatarBadgeStore> storeProvider) {
    return new AvatarBadgeViewModel_Factory(storeProvider);
  }

  public static AvatarBadgeViewModel newInstance(AvatarBadgeStore store) {
    return new AvatarBadgeViewModel(store);
  }
}

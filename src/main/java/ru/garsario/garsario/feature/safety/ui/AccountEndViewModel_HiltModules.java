/*
 * Registers AccountEndViewModel with Hilt's view model maps through two modules keyed by the same
 * lazy class key. One binds the class into the ViewModel map, and the other marks the key as
 * present.
 */
package ru.garsario.garsario.feature.safety.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountEndViewModel_HiltModules {
  /**
   * Private and empty: the outer class only groups the nested modules.
   */
  private AccountEndViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * No body is needed, because Dagger maps the concrete type to ViewModel under this key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AccountEndViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AccountEndViewModel accountEndViewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AccountEndViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence matters, so the stored value is always true.
      return true;
    }
  }
}

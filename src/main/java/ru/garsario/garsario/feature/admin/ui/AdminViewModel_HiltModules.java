/*
 * Registers AdminViewModel under a lazy class key in two map bindings. BindsModule maps the key to
 * the concrete view model exposed as a ViewModel. KeyModule adds the same key with a true value to
 * the key set. Both holders have private constructors and cannot be instantiated.
 */
package ru.garsario.garsario.feature.admin.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminViewModel_HiltModules {
  private AdminViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AdminViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AdminViewModel viewModel);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only marks that the key is present; the lazy class key carries the
     * information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AdminViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

/*
 * Registers ThemesViewModel with Hilt. BindsModule maps the class key to the concrete class as a
 * ViewModel, and KeyModule marks the same key as present in the view-model key set.
 */
package ru.garsario.garsario.feature.themes.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ThemesViewModel_HiltModules {
  private ThemesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ThemesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ThemesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ThemesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The returned value carries no meaning; only the key being present counts.
      return true;
    }
  }
}

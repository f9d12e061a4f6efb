/*
 * Registers AnnouncementsViewModel under a lazy class key in two map bindings. BindsModule binds
 * the concrete view model to the ViewModel type. KeyModule adds a true entry for the same key to
 * the key set. Both holders have private constructors.
 */
package ru.garsario.garsario.feature.announcements.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AnnouncementsViewModel_HiltModules {
  private AnnouncementsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AnnouncementsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AnnouncementsViewModel viewModel);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AnnouncementsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

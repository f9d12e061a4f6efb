/*
 * Registers ArchivedChatsViewModel in Hilt's view model maps under a lazy class key. KeyModule
 * adds the class to the key set, and BindsModule maps the same key to the concrete view model
 * typed as ViewModel, so a lookup by class finds its provider.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ArchivedChatsViewModel_HiltModules {
  private ArchivedChatsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ArchivedChatsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ArchivedChatsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ArchivedChatsViewModel viewModel);
  }
}

/*
 * Registers ChatsListViewModel in Hilt's view model maps under a lazy class key. KeyModule places
 * the class in the key set, and BindsModule maps the same key to the concrete instance typed as
 * ViewModel, so a lookup by class reaches ChatsListViewModel_Factory's product.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatsListViewModel_HiltModules {
  private ChatsListViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatsListViewModel.class)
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
    @LazyClassKey(ChatsListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ChatsListViewModel viewModel);
  }
}

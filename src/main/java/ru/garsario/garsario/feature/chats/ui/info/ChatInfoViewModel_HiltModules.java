/*
 * Registers ChatInfoViewModel with Hilt in two Dagger modules; because the view model needs a
 * route at creation, BindsModule binds its assisted factory rather than the view model itself.
 */
package ru.garsario.garsario.feature.chats.ui.info;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelAssistedMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatInfoViewModel_HiltModules {
  private ChatInfoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The return type is Object since the map entry holds a factory, not a ViewModel.
     */
    @LazyClassKey(ChatInfoViewModel.class)
    @IntoMap
    @Binds
    @HiltViewModelAssistedMap
    public abstract Object bind(ChatInfoViewModel.Factory f);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @LazyClassKey(ChatInfoViewModel.class)
    @IntoMap
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

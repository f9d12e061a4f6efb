/*
 * Makes AdminChatViewModel available to Hilt's view-model lookup. BindsModule enters the injected
 * instance into the HiltViewModelMap under the class's lazy key. KeyModule enters the same key
 * into the key set so Hilt treats the class as injectable.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminChatViewModel_HiltModules {
  private AdminChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AdminChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AdminChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AdminChatViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant true only marks presence, because the key set is read for its keys.
      return true;
    }
  }
}

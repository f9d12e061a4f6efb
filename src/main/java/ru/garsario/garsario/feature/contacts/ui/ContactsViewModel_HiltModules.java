/*
 * Registers ContactsViewModel with Hilt's view-model lookup. BindsModule maps its class-name key
 * to the instance typed as ViewModel. KeyModule maps the same key to true in the key-set map.
 */
package ru.garsario.garsario.feature.contacts.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContactsViewModel_HiltModules {
  private ContactsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ContactsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ContactsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ContactsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key matters to the key set, so the value is the constant true.
      return true;
    }
  }
}

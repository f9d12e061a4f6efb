/*
 * Registers ContactsMatchViewModel with Hilt's view-model lookup through two maps keyed by the
 * same class-name key. BindsModule puts the instance, typed as ViewModel, into the view-model map.
 * KeyModule puts a true entry into the key-set map.
 */
package ru.garsario.garsario.feature.contacts.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContactsMatchViewModel_HiltModules {
  private ContactsMatchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds adds no creation logic: the map value is whatever Dagger builds for
     * ContactsMatchViewModel, upcast to ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ContactsMatchViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ContactsMatchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ContactsMatchViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence in the key set carries meaning, so the value is the constant true.
      return true;
    }
  }
}

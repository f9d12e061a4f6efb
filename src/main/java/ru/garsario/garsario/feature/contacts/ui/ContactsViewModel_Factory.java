/*
 * Builds ContactsViewModel instances from a ContactsRepository provider and a ContactActions
 * provider. get resolves both on every call and hands them to newInstance. create only wraps the
 * providers and defers all lookups until get.
 */
package ru.garsario.garsario.feature.contacts.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.contacts.data.ContactActions;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository;

public final class ContactsViewModel_Factory implements Factory<ContactsViewModel> {
  private final Provider<ContactsRepository> repoProvider;

  private final Provider<ContactActions> actionsProvider;

  private ContactsViewModel_Factory(Provider<ContactsRepository> repoProvider,
      Provider<ContactActions> actionsProvider) {
    this.repoProvider = repoProvider;
    this.actionsProvider = actionsProvider;
  }

  @Override
  public ContactsViewModel get() {
    // A fresh get call on each provider means sharing between view models is decided by provider
    // scoping, not here.
    return newInstance(repoProvider.get(), actionsProvider.get());
  }

  public static ContactsViewModel_Factory create(Provider<ContactsRepository> repoProvider,
      Provider<ContactActions> actionsProvider) {
    return new ContactsViewModel_Factory(repoProvider, actionsProvider);
  }

  public static ContactsViewModel newInstance(ContactsRepository repo, ContactActions actions) {
    return new ContactsViewModel(repo, actions);
  }
}

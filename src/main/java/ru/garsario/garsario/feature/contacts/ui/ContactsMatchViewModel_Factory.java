/*
 * Builds ContactsMatchViewModel instances for dependency injection. get asks both providers for a
 * repository and an actions object on every call and passes them to newInstance, which runs the
 * constructor. create only stores the providers, so no dependency is resolved until get is called.
 */
package ru.garsario.garsario.feature.contacts.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.contacts.data.ContactActions;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository;

public final class ContactsMatchViewModel_Factory implements Factory<ContactsMatchViewModel> {
  private final Provider<ContactsRepository> repoProvider;

  private final Provider<ContactActions> actionsProvider;

  private ContactsMatchViewModel_Factory(Provider<ContactsRepository> repoProvider,
      Provider<ContactActions> actionsProvider) {
    this.repoProvider = repoProvider;
    this.actionsProvider = actionsProvider;
  }

  @Override
  public ContactsMatchViewModel get() {
    // Each get queries both providers, so whether view models share one repository depends on how
    // that provider is scoped, not on this factory.
    return newInstance(repoProvider.get(), actionsProvider.get());
  }

  public static ContactsMatchViewModel_Factory create(Provider<ContactsRepository> repoProvider,
      Provider<ContactActions> actionsProvider) {
    return new ContactsMatchViewModel_Factory(repoProvider, actionsProvider);
  }

  public static ContactsMatchViewModel newInstance(ContactsRepository repo,
      ContactActions actions) {
    return new ContactsMatchViewModel(repo, actions);
  }
}

/*
 * Builds a StoryContactsPublisher114 from an Android Context, a ContactsRepository and a
 * StatusesRepository. The three providers are kept from create and read again on every get, in
 * constructor order. Each call therefore yields a new publisher built from whatever the providers
 * return at that moment.
 */
package ru.garsario.garsario.feature.statuses.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.contacts.data.ContactsRepository;

public final class StoryContactsPublisher114_Factory implements Factory<StoryContactsPublisher114> {
  private final Provider<Context> contextProvider;

  private final Provider<ContactsRepository> contactsProvider;

  /**
   * Supplies the StatusesRepository passed as the constructor's stories argument.
   */
  private final Provider<StatusesRepository> storiesProvider;

  private StoryContactsPublisher114_Factory(Provider<Context> contextProvider,
      Provider<ContactsRepository> contactsProvider,
      Provider<StatusesRepository> storiesProvider) {
    this.contextProvider = contextProvider;
    this.contactsProvider = contactsProvider;
    this.storiesProvider = storiesProvider;
  }

  @Override
  public StoryContactsPublisher114 get() {
    return newInstance(contextProvider.get(), contactsProvider.get(), storiesProvider.get());
  }

  public static StoryContactsPublisher114_Factory create(Provider<Context> contextProvider,
      Provider<ContactsRepository> contactsProvider,
      Provider<StatusesRepository> storiesProvider) {
    return new StoryContactsPublisher114_Factory(contextProvider, contactsProvider, storiesProvider);
  }

  /**
   * Constructs directly from ready objects, bypassing the providers.
   */
  public static StoryContactsPublisher114 newInstance(Context context, ContactsRepository contacts,
      StatusesRepository stories) {
    return new StoryContactsPublisher114(context, contacts, stories);
  }
}

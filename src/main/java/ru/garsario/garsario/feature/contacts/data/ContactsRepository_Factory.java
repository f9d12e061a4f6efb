/*
 * Builds ContactsRepository from a phone book, the users repository, a JSON disk cache and
 * ContactNames. Each get() resolves all four providers and constructs a new repository. Because
 * ContactNames itself depends on the phone book, users repository and disk cache, a get() here can
 * request those types twice, and whether both requests share instances depends on the provider
 * scopes.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class ContactsRepository_Factory implements Factory<ContactsRepository> {
  private final Provider<PhoneBook> phoneBookProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<JsonDiskCache> diskProvider;

  /**
   * Resolving ContactNames can reach further into the graph, for example through its
   * ContactAliases080 provider.
   */
  private final Provider<ContactNames> localNamesProvider;

  /**
   * Private; construction goes through create, which stores the four providers unresolved.
   */
  private ContactsRepository_Factory(Provider<PhoneBook> phoneBookProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ContactNames> localNamesProvider) {
    this.phoneBookProvider = phoneBookProvider;
    this.usersProvider = usersProvider;
    this.diskProvider = diskProvider;
    this.localNamesProvider = localNamesProvider;
  }

  @Override
  public ContactsRepository get() {
    // Providers are called in argument order: phone book, users, disk cache, then local names. An
    // exception from any one stops the rest.
    return newInstance(phoneBookProvider.get(), usersProvider.get(), diskProvider.get(), localNamesProvider.get());
  }

  public static ContactsRepository_Factory create(Provider<PhoneBook> phoneBookProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ContactNames> localNamesProvider) {
    return new ContactsRepository_Factory(phoneBookProvider, usersProvider, diskProvider, localNamesProvider);
  }

  /**
   * Always returns a new repository built from exactly the instances given.
   */
  public static ContactsRepository newInstance(PhoneBook phoneBook, UsersRepository users,
      JsonDiskCache disk, ContactNames localNames) {
    return new ContactsRepository(phoneBook, users, disk, localNames);
  }
}

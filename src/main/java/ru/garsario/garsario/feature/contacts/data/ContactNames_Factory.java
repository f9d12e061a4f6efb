/*
 * Builds ContactNames from six dependencies: phone book, users repository, JSON disk cache,
 * contact aliases, a coroutine scope and token storage. create stores the providers, get()
 * resolves all six in declaration order, and newInstance constructs the object. Aliases come from
 * ContactAliases080, so each get() also triggers whatever that provider does to build or return
 * its instance.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class ContactNames_Factory implements Factory<ContactNames> {
  private final Provider<PhoneBook> bookProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<JsonDiskCache> diskProvider;

  /**
   * Resolving this provider may in turn build a ContactAliases080 through its own context, token,
   * phone book and users providers.
   */
  private final Provider<ContactAliases080> aliasesProvider;

  /**
   * The scope is supplied from outside, so any work ContactNames launches runs for as long as that
   * provided scope lives.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TokenStorage> tokensProvider;

  /**
   * Stores the providers only; no dependency is created until get() runs.
   */
  private ContactNames_Factory(Provider<PhoneBook> bookProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ContactAliases080> aliasesProvider, Provider<CoroutineScope> scopeProvider,
      Provider<TokenStorage> tokensProvider) {
    this.bookProvider = bookProvider;
    this.usersProvider = usersProvider;
    this.diskProvider = diskProvider;
    this.aliasesProvider = aliasesProvider;
    this.scopeProvider = scopeProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public ContactNames get() {
    // All six providers are queried on every call, left to right. If one throws, the later ones
    // are not called and no ContactNames is returned.
    return newInstance(bookProvider.get(), usersProvider.get(), diskProvider.get(), aliasesProvider.get(), scopeProvider.get(), tokensProvider.get());
  }

  public static ContactNames_Factory create(Provider<PhoneBook> bookProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ContactAliases080> aliasesProvider, Provider<CoroutineScope> scopeProvider,
      Provider<TokenStorage> tokensProvider) {
    return new ContactNames_Factory(bookProvider, usersProvider, diskProvider, aliasesProvider, scopeProvider, tokensProvider);
  }

  /**
   * The parameter order matches the ContactNames constructor exactly; swapping two providers of
   * the same type in create would go unnoticed.
   */
  public static ContactNames newInstance(PhoneBook book, UsersRepository users, JsonDiskCache disk,
      ContactAliases080 aliases, CoroutineScope scope, TokenStorage tokens) {
    return new ContactNames(book, users, disk, aliases, scope, tokens);
  }
}

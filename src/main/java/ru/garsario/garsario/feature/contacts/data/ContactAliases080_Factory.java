/*
 * Builds ContactAliases080 from a context, token storage, a phone book and the users repository.
 * Context, tokens and the phone book are resolved on each get(). The users repository is passed as
 * a provider, not an instance, so building a ContactAliases080 does not resolve a UsersRepository.
 */
package ru.garsario.garsario.feature.contacts.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.users.data.UsersRepository;

public final class ContactAliases080_Factory implements Factory<ContactAliases080> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<PhoneBook> bookProvider;

  /**
   * Kept as a provider and handed through unresolved by get().
   */
  private final Provider<UsersRepository> usersProvider;

  private ContactAliases080_Factory(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<PhoneBook> bookProvider,
      Provider<UsersRepository> usersProvider) {
    this.contextProvider = contextProvider;
    this.tokensProvider = tokensProvider;
    this.bookProvider = bookProvider;
    this.usersProvider = usersProvider;
  }

  @Override
  public ContactAliases080 get() {
    // usersProvider is passed itself rather than usersProvider.get(). The dagger Provider is
    // accepted where newInstance expects javax.inject.Provider, and the UsersRepository is
    // resolved only if ContactAliases080 later asks for it.
    return newInstance(contextProvider.get(), tokensProvider.get(), bookProvider.get(), usersProvider);
  }

  public static ContactAliases080_Factory create(Provider<Context> contextProvider,
      Provider<TokenStorage> tokensProvider, Provider<PhoneBook> bookProvider,
      Provider<UsersRepository> usersProvider) {
    return new ContactAliases080_Factory(contextProvider, tokensProvider, bookProvider, usersProvider);
  }

  /**
   * Takes javax.inject.Provider for users, so direct callers must also supply a provider, not a
   * repository.
   */
  public static ContactAliases080 newInstance(Context context, TokenStorage tokens, PhoneBook book,
      javax.inject.Provider<UsersRepository> users) {
    return new ContactAliases080(context, tokens, book, users);
  }
}

/*
 * Builds a ChatGamesRepository from a Retrofit supplied by a provider. get fetches the Retrofit at
 * call time and passes it to newInstance, so each call constructs a new repository; whether the
 * Retrofit object is shared depends on the provider.
 */
package ru.garsario.garsario.feature.chats.ui.games;

import dagger.internal.Factory;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ChatGamesRepository_Factory implements Factory<ChatGamesRepository> {
  private final Provider<Retrofit> retrofitProvider;

  private ChatGamesRepository_Factory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatGamesRepository get() {
    return newInstance(retrofitProvider.get());
  }

  public static ChatGamesRepository_Factory create(Provider<Retrofit> retrofitProvider) {
    return new ChatGamesRepository_Factory(retrofitProvider);
  }

  public static ChatGamesRepository newInstance(Retrofit retrofit) {
    return new ChatGamesRepository(retrofit);
  }
}

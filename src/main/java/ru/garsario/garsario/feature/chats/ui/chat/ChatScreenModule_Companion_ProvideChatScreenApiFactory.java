/*
 * Turns a Retrofit provider into a ChatScreenApi provider for Dagger. get takes a Retrofit from
 * the stored provider and passes it to ChatScreenModule.Companion.provideChatScreenApi. The result
 * goes through a null check before it is returned.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class ChatScreenModule_Companion_ProvideChatScreenApiFactory implements Factory<ChatScreenApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ChatScreenModule_Companion_ProvideChatScreenApiFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatScreenApi get() {
    return provideChatScreenApi(retrofitProvider.get());
  }

  public static ChatScreenModule_Companion_ProvideChatScreenApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ChatScreenModule_Companion_ProvideChatScreenApiFactory(retrofitProvider);
  }

  public static ChatScreenApi provideChatScreenApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException when the module returns null, so a
    // null ChatScreenApi never enters the graph.
    return Preconditions.checkNotNullFromProvides(ChatScreenModule.Companion.provideChatScreenApi(retrofit));
  }
}

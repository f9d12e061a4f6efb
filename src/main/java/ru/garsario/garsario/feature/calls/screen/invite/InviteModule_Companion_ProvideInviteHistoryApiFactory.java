/*
 * Builds the InviteHistoryApi from a Retrofit instance. get() pulls a Retrofit from the stored
 * provider and passes it to the static provideInviteHistoryApi(), which calls
 * InviteModule.Companion and rejects a null result.
 */
package ru.garsario.garsario.feature.calls.screen.invite;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class InviteModule_Companion_ProvideInviteHistoryApiFactory implements Factory<InviteHistoryApi> {
  private final Provider<Retrofit> retrofitProvider;

  private InviteModule_Companion_ProvideInviteHistoryApiFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public InviteHistoryApi get() {
    // Retrofit is looked up again on every get(). Whether that returns a shared or a fresh
    // instance depends on how its provider is scoped.
    return provideInviteHistoryApi(retrofitProvider.get());
  }

  public static InviteModule_Companion_ProvideInviteHistoryApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new InviteModule_Companion_ProvideInviteHistoryApiFactory(retrofitProvider);
  }

  public static InviteHistoryApi provideInviteHistoryApi(Retrofit retrofit) {
    // If the module method returns null, checkNotNullFromProvides throws a NullPointerException,
    // so callers never receive a null API.
    return Preconditions.checkNotNullFromProvides(InviteModule.Companion.provideInviteHistoryApi(retrofit));
  }
}

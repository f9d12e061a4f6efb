/*
 * Supplies EmailRecoveryApi127 by taking a Retrofit from its provider and delegating to the api
 * method on the EmailRecoveryModule127 INSTANCE object.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class EmailRecoveryModule127_ApiFactory implements Factory<EmailRecoveryApi127> {
  private final Provider<Retrofit> retrofitProvider;

  private EmailRecoveryModule127_ApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public EmailRecoveryApi127 get() {
    return api(retrofitProvider.get());
  }

  public static EmailRecoveryModule127_ApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new EmailRecoveryModule127_ApiFactory(retrofitProvider);
  }

  public static EmailRecoveryApi127 api(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module's api method returns null, so a missing api
    // fails here rather than later inside a repository.
    return Preconditions.checkNotNullFromProvides(EmailRecoveryModule127.INSTANCE.api(retrofit));
  }
}

/*
 * Supplies PostPhotoPrep objects to Dagger, each built from the Context that its provider returns
 * at get() time.
 */
package ru.garsario.garsario.feature.feed.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PostPhotoPrep_Factory implements Factory<PostPhotoPrep> {
  private final Provider<Context> contextProvider;

  private PostPhotoPrep_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PostPhotoPrep get() {
    // No caching here: each call resolves the Context again and constructs a new PostPhotoPrep.
    return newInstance(contextProvider.get());
  }

  public static PostPhotoPrep_Factory create(Provider<Context> contextProvider) {
    return new PostPhotoPrep_Factory(contextProvider);
  }

  public static PostPhotoPrep newInstance(Context context) {
    return new PostPhotoPrep(context);
  }
}

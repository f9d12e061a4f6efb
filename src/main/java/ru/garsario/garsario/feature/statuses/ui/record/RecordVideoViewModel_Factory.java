/*
 * Builds RecordVideoViewModel objects for Dagger. The factory keeps one provider for each
 * constructor argument: context, media, inbox and saved state. Each get() call asks every provider
 * for a value and passes the four values to newInstance in constructor order. create() is how the
 * providers are wired in. newInstance builds the view model directly when the arguments are
 * already at hand.
 */
package ru.garsario.garsario.feature.statuses.ui.record;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.feature.statuses.media.RecordedVideoInbox;
import ru.garsario.garsario.feature.statuses.media.StatusMedia;

public final class RecordVideoViewModel_Factory implements Factory<RecordVideoViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<StatusMedia> mediaProvider;

  private final Provider<RecordedVideoInbox> inboxProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private RecordVideoViewModel_Factory(Provider<Context> contextProvider,
      Provider<StatusMedia> mediaProvider, Provider<RecordedVideoInbox> inboxProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.contextProvider = contextProvider;
    this.mediaProvider = mediaProvider;
    this.inboxProvider = inboxProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public RecordVideoViewModel get() {
    // All four providers are asked again on every call, and this factory keeps nothing between
    // calls. Whether the same context, media, inbox or saved state object comes back twice depends
    // only on how each provider is scoped.
    return newInstance(contextProvider.get(), mediaProvider.get(), inboxProvider.get(), savedStateProvider.get());
  }

  public static RecordVideoViewModel_Factory create(Provider<Context> contextProvider,
      Provider<StatusMedia> mediaProvider, Provider<RecordedVideoInbox> inboxProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new RecordVideoViewModel_Factory(contextProvider, mediaProvider, inboxProvider, savedStateProvider);
  }

  public static RecordVideoViewModel newInstance(Context context, StatusMedia media,
      RecordedVideoInbox inbox, SavedStateHandle savedState) {
    return new RecordVideoViewModel(context, media, inbox, savedState);
  }
}

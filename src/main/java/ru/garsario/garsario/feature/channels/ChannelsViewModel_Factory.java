/*
 * Builds ChannelsViewModel from ten dependencies: the channels and feed APIs, photo preparation,
 * an Android Context, the auth repository, the socket service, the reported-content store, channel
 * headers, a SavedStateHandle and a resumable uploader. create() stores one provider for each of
 * them. get() resolves every provider in parameter order and passes the values to newInstance,
 * which calls the constructor, so each get() produces a new view model.
 */
package ru.garsario.garsario.feature.channels;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.runtime.ResumableUploader;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.feed.data.FeedApi;
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep;
import ru.garsario.garsario.feature.safety.data.ReportedContent;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChannelsViewModel_Factory implements Factory<ChannelsViewModel> {
  private final Provider<ChannelsApi> apiProvider;

  private final Provider<FeedApi> feedProvider;

  private final Provider<PostPhotoPrep> photosProvider;

  private final Provider<Context> contextProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<ChannelHeaders> headersProvider;

  // Hilt makes SavedStateHandle available only in the view-model component, so this provider has
  // to come from that component rather than from an application-wide scope.
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ResumableUploader> resumableProvider;

  // The parameter order here must stay aligned with create() and newInstance(). Each field is
  // final and is assigned exactly once.
  private ChannelsViewModel_Factory(Provider<ChannelsApi> apiProvider, Provider<FeedApi> feedProvider,
      Provider<PostPhotoPrep> photosProvider, Provider<Context> contextProvider,
      Provider<AuthRepository> authProvider, Provider<SocketService> socketProvider,
      Provider<ReportedContent> reportedProvider, Provider<ChannelHeaders> headersProvider,
      Provider<SavedStateHandle> savedStateProvider,
      Provider<ResumableUploader> resumableProvider) {
    this.apiProvider = apiProvider;
    this.feedProvider = feedProvider;
    this.photosProvider = photosProvider;
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.socketProvider = socketProvider;
    this.reportedProvider = reportedProvider;
    this.headersProvider = headersProvider;
    this.savedStateProvider = savedStateProvider;
    this.resumableProvider = resumableProvider;
  }

  @Override
  public ChannelsViewModel get() {
    // All ten providers are resolved on every call, before the constructor runs. If any one
    // provider throws, construction stops and no view model is returned.
    return newInstance(apiProvider.get(), feedProvider.get(), photosProvider.get(), contextProvider.get(), authProvider.get(), socketProvider.get(), reportedProvider.get(), headersProvider.get(), savedStateProvider.get(), resumableProvider.get());
  }

  public static ChannelsViewModel_Factory create(Provider<ChannelsApi> apiProvider,
      Provider<FeedApi> feedProvider, Provider<PostPhotoPrep> photosProvider,
      Provider<Context> contextProvider, Provider<AuthRepository> authProvider,
      Provider<SocketService> socketProvider, Provider<ReportedContent> reportedProvider,
      Provider<ChannelHeaders> headersProvider, Provider<SavedStateHandle> savedStateProvider,
      Provider<ResumableUploader> resumableProvider) {
    return new ChannelsViewModel_Factory(apiProvider, feedProvider, photosProvider, contextProvider, authProvider, socketProvider, reportedProvider, headersProvider, savedStateProvider, resumableProvider);
  }

  // Takes values that are already resolved. Their order must match the ChannelsViewModel
  // constructor, which receives them by position. Two parameters of different types cannot be
  // swapped silently, but the list must still change together with the constructor.
  public static ChannelsViewModel newInstance(ChannelsApi api, FeedApi feed, PostPhotoPrep photos,
      Context context, AuthRepository auth, SocketService socket, ReportedContent reported,
      ChannelHeaders headers, SavedStateHandle savedState, ResumableUploader resumable) {
    return new ChannelsViewModel(api, feed, photos, context, auth, socket, reported, headers, savedState, resumable);
  }
}

/*
 * Builds a StatusesViewModel from fourteen dependencies covering statuses data, auth, settings,
 * chats, media, sockets, reported content and contact names. create captures one provider for each
 * dependency in the constructor's order. Each get reads all fourteen providers once, left to
 * right, and hands the values to newInstance, which calls the view model's constructor. Every get
 * yields a new view model, and the providers decide whether the dependencies are shared.
 * StatusesViewModel_HiltModules lists this view model under its class key.
 */
package ru.garsario.garsario.feature.statuses.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;
import ru.garsario.garsario.feature.statuses.data.StoryContactsPublisher114;
import ru.garsario.garsario.feature.statuses.media.RecordedVideoInbox;
import ru.garsario.garsario.feature.statuses.media.StatusMedia;
import ru.garsario.garsario.feature.statuses.media.StatusMediaRuntime114;
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor;

/**
 * Holds only providers and no built objects, so it is cheap to create and each get rebuilds the
 * view model.
 */
public final class StatusesViewModel_Factory implements Factory<StatusesViewModel> {
  private final Provider<StatusesRepository> repoProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  /**
   * LocalSettings and AppSettingsRepository arrive as separate dependencies after auth:
   * appSettings is third and localSettings is fourth.
   */
  private final Provider<LocalSettings> localSettingsProvider;

  private final Provider<ChatListRepository> chatListProvider;

  /**
   * Supplies the ChatOutbox, the sixth argument, right after the ChatListRepository.
   */
  private final Provider<ChatOutbox> outboxProvider;

  /**
   * mediaProvider and storyMediaProvider are separate bindings. The first yields StatusMedia and
   * the second StatusMediaRuntime114, passed as the media and storyMedia arguments.
   */
  private final Provider<StatusMedia> mediaProvider;

  private final Provider<StatusVideoCompressor> compressorProvider;

  /**
   * Supplies the RecordedVideoInbox passed as the inbox argument.
   */
  private final Provider<RecordedVideoInbox> inboxProvider;

  /**
   * Supplies the SocketService passed as the socket argument, tenth in the constructor.
   */
  private final Provider<SocketService> socketProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<ContactNameLookup> contactNamesProvider;

  private final Provider<StatusMediaRuntime114> storyMediaProvider;

  /**
   * Supplies the StoryContactsPublisher114 passed as the storyContacts argument, the constructor's
   * last.
   */
  private final Provider<StoryContactsPublisher114> storyContactsProvider;

  /**
   * Private; instances come from create, which keeps the same fourteen-argument order.
   */
  private StatusesViewModel_Factory(Provider<StatusesRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LocalSettings> localSettingsProvider,
      Provider<ChatListRepository> chatListProvider, Provider<ChatOutbox> outboxProvider,
      Provider<StatusMedia> mediaProvider, Provider<StatusVideoCompressor> compressorProvider,
      Provider<RecordedVideoInbox> inboxProvider, Provider<SocketService> socketProvider,
      Provider<ReportedContent> reportedProvider, Provider<ContactNameLookup> contactNamesProvider,
      Provider<StatusMediaRuntime114> storyMediaProvider,
      Provider<StoryContactsPublisher114> storyContactsProvider) {
    this.repoProvider = repoProvider;
    this.authProvider = authProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.localSettingsProvider = localSettingsProvider;
    this.chatListProvider = chatListProvider;
    this.outboxProvider = outboxProvider;
    this.mediaProvider = mediaProvider;
    this.compressorProvider = compressorProvider;
    this.inboxProvider = inboxProvider;
    this.socketProvider = socketProvider;
    this.reportedProvider = reportedProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.storyMediaProvider = storyMediaProvider;
    this.storyContactsProvider = storyContactsProvider;
  }

  @Override
  public StatusesViewModel get() {
    // Java evaluates these provider reads left to right. A provider that throws therefore stops
    // the build before later providers are read, and no view model is created.
    return newInstance(repoProvider.get(), authProvider.get(), appSettingsProvider.get(), localSettingsProvider.get(), chatListProvider.get(), outboxProvider.get(), mediaProvider.get(), compressorProvider.get(), inboxProvider.get(), socketProvider.get(), reportedProvider.get(), contactNamesProvider.get(), storyMediaProvider.get(), storyContactsProvider.get());
  }

  public static StatusesViewModel_Factory create(Provider<StatusesRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<LocalSettings> localSettingsProvider,
      Provider<ChatListRepository> chatListProvider, Provider<ChatOutbox> outboxProvider,
      Provider<StatusMedia> mediaProvider, Provider<StatusVideoCompressor> compressorProvider,
      Provider<RecordedVideoInbox> inboxProvider, Provider<SocketService> socketProvider,
      Provider<ReportedContent> reportedProvider, Provider<ContactNameLookup> contactNamesProvider,
      Provider<StatusMediaRuntime114> storyMediaProvider,
      Provider<StoryContactsPublisher114> storyContactsProvider) {
    return new StatusesViewModel_Factory(repoProvider, authProvider, appSettingsProvider, localSettingsProvider, chatListProvider, outboxProvider, mediaProvider, compressorProvider, inboxProvider, socketProvider, reportedProvider, contactNamesProvider, storyMediaProvider, storyContactsProvider);
  }

  /**
   * Direct construction from objects already obtained, with no provider lookups. Its parameter
   * order is the order that get and create follow.
   */
  public static StatusesViewModel newInstance(StatusesRepository repo, AuthRepository auth,
      AppSettingsRepository appSettings, LocalSettings localSettings,
      ChatListRepository chatList, ChatOutbox outbox, StatusMedia media,
      StatusVideoCompressor compressor, RecordedVideoInbox inbox, SocketService socket,
      ReportedContent reported, ContactNameLookup contactNames, StatusMediaRuntime114 storyMedia,
      StoryContactsPublisher114 storyContacts) {
    return new StatusesViewModel(repo, auth, appSettings, localSettings, chatList, outbox, media, compressor, inbox, socket, reported, contactNames, storyMedia, storyContacts);
  }
}

/*
 * Declares, for Hilt and Dagger, the tree of dependency-injection components the app uses, and
 * which modules and injection interfaces each component carries. SingletonC is the root. It
 * installs the builder modules for ActivityRetainedC and ServiceC; ActivityRetainedC installs
 * those for ActivityC and ViewModelC; ActivityC installs those for FragmentC and ViewC; FragmentC
 * installs the one for ViewWithFragmentC. A child sees every binding of its ancestors, so anything
 * bound in SingletonC is reachable from every component below it, while ViewModel bindings stay
 * inside ViewModelC. At run time Hilt's component managers walk this chain, each asking the parent
 * component for its child's builder through the entry-point interfaces that parent implements.
 */
package ru.garsario.garsario;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

import ru.garsario.garsario.app.AppModule;
import ru.garsario.garsario.app.MigrationStepModule;
import ru.garsario.garsario.app.RootViewModel_HiltModules;
import ru.garsario.garsario.app.nav.NavHostViewModel_HiltModules;
import ru.garsario.garsario.core.api.NetworkModule;
import ru.garsario.garsario.core.api.TokenStorageModule;
import ru.garsario.garsario.core.cache.JsonDiskCacheModule;
import ru.garsario.garsario.core.calls.CallApiModule;
import ru.garsario.garsario.core.calls.service.CallForegroundService_GeneratedInjector;
import ru.garsario.garsario.core.calls.service.CallReturnActivity_GeneratedInjector;
import ru.garsario.garsario.core.calls.service.ScreenShareService_GeneratedInjector;
import ru.garsario.garsario.core.di.CoroutinesModule;
import ru.garsario.garsario.core.push.NotificationTapActivity_GeneratedInjector;
import ru.garsario.garsario.core.push.PushBindingModule128;
import ru.garsario.garsario.core.push.PushInlineBindingModule128;
import ru.garsario.garsario.core.push.PushModule;
import ru.garsario.garsario.core.push.PushNotificationsModule;
import ru.garsario.garsario.core.push.PushReadyWorker128;
import ru.garsario.garsario.core.push.PushTargetModule076;
import ru.garsario.garsario.core.push.XionMessagingService_GeneratedInjector;
import ru.garsario.garsario.core.realtime.RealtimeModule;
import ru.garsario.garsario.core.runtime.RuntimeModule;
import ru.garsario.garsario.core.runtime.RuntimeSessionModule;
import ru.garsario.garsario.core.storage.db.DatabaseModule;
import ru.garsario.garsario.core.storage.migration.FlutterMigrationModule;
import ru.garsario.garsario.core.update.InstallationReporterModule077;
import ru.garsario.garsario.core.update.StoreUpdaterModule;
import ru.garsario.garsario.core.update.UpdateModule;
import ru.garsario.garsario.core.update.UpdatePromptViewModel_HiltModules;
import ru.garsario.garsario.feature.admin.data.AdminModule;
import ru.garsario.garsario.feature.admin.ui.AdminViewModel_HiltModules;
import ru.garsario.garsario.feature.announcements.data.AnnouncementsModule;
import ru.garsario.garsario.feature.announcements.ui.AnnouncementsViewModel_HiltModules;
import ru.garsario.garsario.feature.auth.data.AuthModule;
import ru.garsario.garsario.feature.auth.data.EmailRecoveryModule127;
import ru.garsario.garsario.feature.auth.ui.AuthViewModel_HiltModules;
import ru.garsario.garsario.feature.auth.ui.PasswordRecoveryViewModel127_HiltModules;
import ru.garsario.garsario.feature.calls.incoming.IncomingCallActionReceiver;
import ru.garsario.garsario.feature.calls.incoming.IncomingCallActivity_GeneratedInjector;
import ru.garsario.garsario.feature.calls.log.CallsLogModule;
import ru.garsario.garsario.feature.calls.log.CallsLogViewModel_HiltModules;
import ru.garsario.garsario.feature.calls.screen.CallNoticesViewModel_HiltModules;
import ru.garsario.garsario.feature.calls.screen.CallPeopleModule;
import ru.garsario.garsario.feature.calls.screen.CallScreenViewModel_HiltModules;
import ru.garsario.garsario.feature.calls.screen.CallScreenshotModel_HiltModules;
import ru.garsario.garsario.feature.calls.screen.invite.InviteModule;
import ru.garsario.garsario.feature.calls.screen.invite.InviteViewModel_HiltModules;
import ru.garsario.garsario.feature.channels.ChannelsModule;
import ru.garsario.garsario.feature.channels.ChannelsViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.data.ChatHeaderCacheModule;
import ru.garsario.garsario.feature.chats.data.ChatInfoModule;
import ru.garsario.garsario.feature.chats.data.ChatsModule;
import ru.garsario.garsario.feature.chats.data.ChatsSessionModule;
import ru.garsario.garsario.feature.chats.data.ReadStateCacheModule;
import ru.garsario.garsario.feature.chats.data.TextSendPresentationModule124;
import ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.chat.AdminChatViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenModule;
import ru.garsario.garsario.feature.chats.ui.chat.ChatViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.chat.HiltWrapper_ChatQuoteEntryPoint122;
import ru.garsario.garsario.feature.chats.ui.chat.RecipientNamesViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.games.ChatGamesViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.list.ArchivedChatsViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.list.ChatRowCalls_HiltModules;
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.list.MissedCallsModule;
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.media.attach.GifStickerPickerViewModel116_HiltModules;
import ru.garsario.garsario.feature.chats.ui.media.cache.AutoMediaModule090;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatMediaCacheModule;
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint;
import ru.garsario.garsario.feature.chats.ui.media.view.ContactPreviewModule103;
import ru.garsario.garsario.feature.chats.ui.media.view.HiltWrapper_ContactPreviewEntryPoint103;
import ru.garsario.garsario.feature.chats.ui.media.view.MediaCallState_HiltModules;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryEntryPoint;
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlaybackService_GeneratedInjector;
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceSessionModule;
import ru.garsario.garsario.feature.chats.ui.media.youtube.HiltWrapper_YouTubePreviewEntryPoint113;
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeSessionModule113;
import ru.garsario.garsario.feature.chats.ui.newchat.NewChatViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchViewModel_HiltModules;
import ru.garsario.garsario.feature.chats.ui.subgroups.SubgroupsViewModel_HiltModules;
import ru.garsario.garsario.feature.contacts.data.ContactAliasesModule080;
import ru.garsario.garsario.feature.contacts.data.ContactNamesModule;
import ru.garsario.garsario.feature.contacts.ui.ContactsMatchViewModel_HiltModules;
import ru.garsario.garsario.feature.contacts.ui.ContactsViewModel_HiltModules;
import ru.garsario.garsario.feature.devices.data.DeviceLinkModule;
import ru.garsario.garsario.feature.devices.scan.LinkScanViewModel_HiltModules;
import ru.garsario.garsario.feature.devices.ui.LinkedDevicesViewModel_HiltModules;
import ru.garsario.garsario.feature.events.data.EventsModule;
import ru.garsario.garsario.feature.events.ui.CreateEventViewModel_HiltModules;
import ru.garsario.garsario.feature.events.ui.EventDetailsViewModel_HiltModules;
import ru.garsario.garsario.feature.events.ui.EventsArchiveViewModel_HiltModules;
import ru.garsario.garsario.feature.events.ui.EventsViewModel_HiltModules;
import ru.garsario.garsario.feature.families.data.FamiliesModule;
import ru.garsario.garsario.feature.families.data.FamiliesSessionModule;
import ru.garsario.garsario.feature.families.ui.CreateFamilyViewModel_HiltModules;
import ru.garsario.garsario.feature.families.ui.FamiliesHubViewModel_HiltModules;
import ru.garsario.garsario.feature.families.ui.FamilyDetailViewModel_HiltModules;
import ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel_HiltModules;
import ru.garsario.garsario.feature.families.ui.FindFamilyViewModel_HiltModules;
import ru.garsario.garsario.feature.feed.data.FeedModule;
import ru.garsario.garsario.feature.feed.ui.CommentsViewModel_HiltModules;
import ru.garsario.garsario.feature.feed.ui.CreatePostViewModel_HiltModules;
import ru.garsario.garsario.feature.feed.ui.FeedViewModel_HiltModules;
import ru.garsario.garsario.feature.moderation.data.ModerationModule;
import ru.garsario.garsario.feature.moderation.ui.AdminModerationViewModel_HiltModules;
import ru.garsario.garsario.feature.profile.ui.EditProfileViewModel_HiltModules;
import ru.garsario.garsario.feature.profile.ui.EmailRecoverySettingsViewModel127_HiltModules;
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsViewModel_HiltModules;
import ru.garsario.garsario.feature.profile.ui.PrivacySettingsViewModel_HiltModules;
import ru.garsario.garsario.feature.profile.ui.ProfileViewModel_HiltModules;
import ru.garsario.garsario.feature.profile.ui.SecurityViewModel_HiltModules;
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel_HiltModules;
import ru.garsario.garsario.feature.reads.data.ReadsModule;
import ru.garsario.garsario.feature.safety.data.SafetyHooksModule;
import ru.garsario.garsario.feature.safety.data.SafetyModule;
import ru.garsario.garsario.feature.safety.ui.AccountEndViewModel_HiltModules;
import ru.garsario.garsario.feature.safety.ui.AdminReportsViewModel_HiltModules;
import ru.garsario.garsario.feature.safety.ui.DeleteAccountViewModel_HiltModules;
import ru.garsario.garsario.feature.safety.ui.ReportViewModel_HiltModules;
import ru.garsario.garsario.feature.safety.ui.TermsGateViewModel_HiltModules;
import ru.garsario.garsario.feature.settings.data.SettingsModule;
import ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsViewModel_HiltModules;
import ru.garsario.garsario.feature.settings.ui.ContactNameSourceViewModel080_HiltModules;
import ru.garsario.garsario.feature.settings.ui.SettingsViewModel_HiltModules;
import ru.garsario.garsario.feature.share.ShareActivity_GeneratedInjector;
import ru.garsario.garsario.feature.share.ShareModule;
import ru.garsario.garsario.feature.share.ShareViewModel_HiltModules;
import ru.garsario.garsario.feature.shell.ShellViewModel_HiltModules;
import ru.garsario.garsario.feature.statuses.data.StatusesModule;
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarActionViewModel093_HiltModules;
import ru.garsario.garsario.feature.statuses.ui.StatusesViewModel_HiltModules;
import ru.garsario.garsario.feature.statuses.ui.record.RecordVideoViewModel_HiltModules;
import ru.garsario.garsario.feature.themes.data.ThemesModule;
import ru.garsario.garsario.feature.themes.ui.ThemesViewModel_HiltModules;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeModule;
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeViewModel_HiltModules;
import ru.garsario.garsario.feature.tree.ui.FamilySettingsViewModel_HiltModules;
import ru.garsario.garsario.feature.tree.ui.LivingTreeViewModel_HiltModules;
import ru.garsario.garsario.feature.tree.ui.RelativesTreeViewModel_HiltModules;
import ru.garsario.garsario.feature.users.data.UsersModule;
import ru.garsario.garsario.feature.voting.data.PollsModule;
import ru.garsario.garsario.feature.voting.ui.CreatePollViewModel_HiltModules;
import ru.garsario.garsario.feature.voting.ui.PollArchiveViewModel_HiltModules;
import ru.garsario.garsario.feature.voting.ui.PollDetailsViewModel_HiltModules;
import ru.garsario.garsario.feature.voting.ui.VotingViewModel_HiltModules;
import ru.garsario.garsario.ui.avatar.AvatarBadgeViewModel_HiltModules;
import ru.garsario.garsario.ui.search.GlobalSearch093ViewModel_HiltModules;
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel_HiltModules;

/**
 * Only a holder for the nested component and module types; Dagger reads the annotations on those
 * nested types. The root, SingletonC, carries both jakarta.inject.Singleton and
 * javax.inject.Singleton, so singleton bindings marked with either annotation are accepted there.
 * It also implements plain entry-point interfaces such as PushReadyWorker128.Dependencies,
 * IncomingCallActionReceiver.Deps, ChatMediaEntryPoint and GalleryEntryPoint, so code that is not
 * itself injected can cast the application component to them and pull singleton bindings.
 */
public final class XionApp_HiltComponents {
  /**
   * Private and empty so the holder is never instantiated; every member is a static nested type
   * used only through its annotations.
   */
  private XionApp_HiltComponents() {
  }

  /**
   * Listing ViewWithFragmentC under subcomponents makes it a child of whichever component installs
   * this module. Only FragmentC lists it, so a ViewWithFragmentC always hangs under a fragment's
   * component and can reach fragment, activity, retained and singleton bindings.
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    /**
     * Maps Dagger's concrete builder onto Hilt's ViewWithFragmentComponentBuilder type, which
     * FragmentC returns through ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint.
     * Without this binding that entry-point method would have nothing to return, and Dagger would
     * reject the graph.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.ViewWithFragmentComponent}.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Empty because the setter and build() methods come from ViewWithFragmentComponentBuilder.
     * Hilt hands in the View through those setters before calling build(). Each build() produces a
     * new component, so a ViewScoped object lives only as long as that one view's component.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installed only by ActivityC, so every FragmentC is created inside an activity's component and
   * inherits its ActivityScoped bindings along with everything above.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    /**
     * Satisfies FragmentComponentManager.FragmentComponentBuilderEntryPoint, which ActivityC
     * implements. Through it a fragment's component manager asks its host activity's component for
     * a builder before creating the fragment's own component.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.FragmentComponent}.
   */
  @Subcomponent(
      modules = {
          ViewWithFragmentCBuilderModule.class
      }
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    // Hilt passes the Fragment through the inherited builder methods before build(). A FragmentC
    // is made per fragment that requests injection, so FragmentScoped objects are not shared
    // between two fragments, even within the same activity.
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Installed by ActivityC, so a ViewC sits directly under the activity and, unlike
   * ViewWithFragmentC, has no fragment bindings in reach. Both are marked ViewScoped, but they are
   * separate components and never share instances.
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    /**
     * Backs ViewComponentManager.ViewComponentBuilderEntryPoint, which ActivityC implements, so a
     * view attached straight to an activity can get a builder from that activity's component.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.ViewComponent}.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * ViewC installs no modules of its own. What it can inject is the View it is built with plus
     * whatever its ancestors bind.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Installed in ActivityRetainedC rather than ActivityC, so ViewModel dependencies can reach
   * retained-scope and singleton bindings. They can never reach ActivityScoped objects, because
   * ActivityC is a sibling of ViewModelC rather than an ancestor.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    /**
     * Supplies the ViewModelComponentBuilder that HiltViewModelFactory uses. That factory builds a
     * fresh ViewModelC for each ViewModel it creates, so a ViewModelScoped object is shared only
     * among the dependencies of one ViewModel instance.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.ViewModelComponent}.
   */
  @Subcomponent(
      modules = {
          AccountEndViewModel_HiltModules.BindsModule.class,
          AdminChatViewModel_HiltModules.BindsModule.class,
          AdminModerationViewModel_HiltModules.BindsModule.class,
          AdminReportsViewModel_HiltModules.BindsModule.class,
          AdminViewModel_HiltModules.BindsModule.class,
          AnnouncementsViewModel_HiltModules.BindsModule.class,
          ArchivedChatsViewModel_HiltModules.BindsModule.class,
          AttachViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          AvatarBadgeViewModel_HiltModules.BindsModule.class,
          BlockedUsersViewModel_HiltModules.BindsModule.class,
          CallDiagnosticsViewModel_HiltModules.BindsModule.class,
          CallNoticesViewModel_HiltModules.BindsModule.class,
          CallScreenViewModel_HiltModules.BindsModule.class,
          CallScreenshotModel_HiltModules.BindsModule.class,
          CallsLogViewModel_HiltModules.BindsModule.class,
          ChannelsViewModel_HiltModules.BindsModule.class,
          ChatGamesViewModel_HiltModules.BindsModule.class,
          ChatInfoViewModel_HiltModules.BindsModule.class,
          ChatRowCalls_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          ChatWallpaperViewModel_HiltModules.BindsModule.class,
          ChatsListViewModel_HiltModules.BindsModule.class,
          CommentsViewModel_HiltModules.BindsModule.class,
          ContactNameSourceViewModel080_HiltModules.BindsModule.class,
          ContactsMatchViewModel_HiltModules.BindsModule.class,
          ContactsViewModel_HiltModules.BindsModule.class,
          CreateEventViewModel_HiltModules.BindsModule.class,
          CreateFamilyViewModel_HiltModules.BindsModule.class,
          CreatePollViewModel_HiltModules.BindsModule.class,
          CreatePostViewModel_HiltModules.BindsModule.class,
          DeleteAccountViewModel_HiltModules.BindsModule.class,
          EditProfileViewModel_HiltModules.BindsModule.class,
          EmailRecoverySettingsViewModel127_HiltModules.BindsModule.class,
          EventDetailsViewModel_HiltModules.BindsModule.class,
          EventsArchiveViewModel_HiltModules.BindsModule.class,
          EventsViewModel_HiltModules.BindsModule.class,
          FamiliesHubViewModel_HiltModules.BindsModule.class,
          FamilyDetailViewModel_HiltModules.BindsModule.class,
          FamilyModerationViewModel_HiltModules.BindsModule.class,
          FamilySettingsViewModel_HiltModules.BindsModule.class,
          FeedViewModel_HiltModules.BindsModule.class,
          FindFamilyViewModel_HiltModules.BindsModule.class,
          FormalTreeViewModel_HiltModules.BindsModule.class,
          GifStickerPickerViewModel116_HiltModules.BindsModule.class,
          GlobalSearch093ViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          InviteViewModel_HiltModules.BindsModule.class,
          LinkScanViewModel_HiltModules.BindsModule.class,
          LinkedDevicesViewModel_HiltModules.BindsModule.class,
          LivingTreeViewModel_HiltModules.BindsModule.class,
          MediaCallState_HiltModules.BindsModule.class,
          MessageSearchViewModel_HiltModules.BindsModule.class,
          NavHostViewModel_HiltModules.BindsModule.class,
          NewChatViewModel_HiltModules.BindsModule.class,
          NotificationsSettingsViewModel_HiltModules.BindsModule.class,
          PasswordRecoveryViewModel127_HiltModules.BindsModule.class,
          PollArchiveViewModel_HiltModules.BindsModule.class,
          PollDetailsViewModel_HiltModules.BindsModule.class,
          PrivacySettingsViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          RecipientNamesViewModel_HiltModules.BindsModule.class,
          RecordVideoViewModel_HiltModules.BindsModule.class,
          RelativesTreeViewModel_HiltModules.BindsModule.class,
          ReportViewModel_HiltModules.BindsModule.class,
          RootViewModel_HiltModules.BindsModule.class,
          SecurityViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          ShareViewModel_HiltModules.BindsModule.class,
          ShellViewModel_HiltModules.BindsModule.class,
          StatusAvatarActionViewModel093_HiltModules.BindsModule.class,
          StatusesViewModel_HiltModules.BindsModule.class,
          SubgroupsViewModel_HiltModules.BindsModule.class,
          TermsGateViewModel_HiltModules.BindsModule.class,
          ThemesViewModel_HiltModules.BindsModule.class,
          UpdatePromptViewModel_HiltModules.BindsModule.class,
          UserCardViewModel_HiltModules.BindsModule.class,
          VotingViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Each BindsModule listed on ViewModelC pairs with a KeyModule of the same owner on
    // ActivityRetainedC, and the two lists name the same set of ViewModels. The BindsModule puts
    // that ViewModel's provider into the map ViewModelC exposes through
    // HiltViewModelFactory.ViewModelFactoriesEntryPoint. The KeyModule, one level up, marks the
    // class as one the Hilt factory should build. Adding or removing a ViewModel therefore touches
    // both lists together.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installed by ActivityRetainedC, so each ActivityC is a child of the retained component. The
   * retained component survives configuration changes, while an ActivityC is rebuilt for each new
   * Activity instance. ActivityScoped objects are therefore recreated on rotation, but
   * ActivityRetainedScoped ones are kept.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    /**
     * Serves ActivityComponentManager.ActivityComponentBuilderEntryPoint, which ActivityRetainedC
     * implements. An activity's component manager first obtains its retained component, then takes
     * this builder from it.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.ActivityComponent}.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, MainActivity_GeneratedInjector, CallReturnActivity_GeneratedInjector, NotificationTapActivity_GeneratedInjector, IncomingCallActivity_GeneratedInjector, ShareActivity_GeneratedInjector {
    // ActivityC implements five injector interfaces, one each for MainActivity,
    // CallReturnActivity, NotificationTapActivity, IncomingCallActivity and ShareActivity. Each
    // adds an inject method, so those activities get their fields filled from this component; an
    // activity missing from that list has no inject method here. The DefaultViewModelFactories and
    // creator entry points let an activity swap in Hilt's ViewModel factory.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed only in SingletonC, which makes ActivityRetainedC a direct child of the application
   * component. Hilt reaches its builder through
   * HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, which
   * SingletonC implements.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    /**
     * Maps Dagger's concrete builder onto Hilt's ActivityRetainedComponentBuilder, the exact type
     * that entry point returns, so the retained component manager can build one per activity
     * across configuration changes.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.ActivityRetainedComponent}.
   */
  @Subcomponent(
      modules = {
          AccountEndViewModel_HiltModules.KeyModule.class,
          AdminChatViewModel_HiltModules.KeyModule.class,
          AdminModerationViewModel_HiltModules.KeyModule.class,
          AdminReportsViewModel_HiltModules.KeyModule.class,
          AdminViewModel_HiltModules.KeyModule.class,
          AnnouncementsViewModel_HiltModules.KeyModule.class,
          ArchivedChatsViewModel_HiltModules.KeyModule.class,
          AttachViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          AvatarBadgeViewModel_HiltModules.KeyModule.class,
          BlockedUsersViewModel_HiltModules.KeyModule.class,
          CallDiagnosticsViewModel_HiltModules.KeyModule.class,
          CallNoticesViewModel_HiltModules.KeyModule.class,
          CallScreenViewModel_HiltModules.KeyModule.class,
          CallScreenshotModel_HiltModules.KeyModule.class,
          CallsLogViewModel_HiltModules.KeyModule.class,
          ChannelsViewModel_HiltModules.KeyModule.class,
          ChatGamesViewModel_HiltModules.KeyModule.class,
          ChatInfoViewModel_HiltModules.KeyModule.class,
          ChatRowCalls_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          ChatWallpaperViewModel_HiltModules.KeyModule.class,
          ChatsListViewModel_HiltModules.KeyModule.class,
          CommentsViewModel_HiltModules.KeyModule.class,
          ContactNameSourceViewModel080_HiltModules.KeyModule.class,
          ContactsMatchViewModel_HiltModules.KeyModule.class,
          ContactsViewModel_HiltModules.KeyModule.class,
          CreateEventViewModel_HiltModules.KeyModule.class,
          CreateFamilyViewModel_HiltModules.KeyModule.class,
          CreatePollViewModel_HiltModules.KeyModule.class,
          CreatePostViewModel_HiltModules.KeyModule.class,
          DeleteAccountViewModel_HiltModules.KeyModule.class,
          EditProfileViewModel_HiltModules.KeyModule.class,
          EmailRecoverySettingsViewModel127_HiltModules.KeyModule.class,
          EventDetailsViewModel_HiltModules.KeyModule.class,
          EventsArchiveViewModel_HiltModules.KeyModule.class,
          EventsViewModel_HiltModules.KeyModule.class,
          FamiliesHubViewModel_HiltModules.KeyModule.class,
          FamilyDetailViewModel_HiltModules.KeyModule.class,
          FamilyModerationViewModel_HiltModules.KeyModule.class,
          FamilySettingsViewModel_HiltModules.KeyModule.class,
          FeedViewModel_HiltModules.KeyModule.class,
          FindFamilyViewModel_HiltModules.KeyModule.class,
          FormalTreeViewModel_HiltModules.KeyModule.class,
          GifStickerPickerViewModel116_HiltModules.KeyModule.class,
          GlobalSearch093ViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          InviteViewModel_HiltModules.KeyModule.class,
          LinkScanViewModel_HiltModules.KeyModule.class,
          LinkedDevicesViewModel_HiltModules.KeyModule.class,
          LivingTreeViewModel_HiltModules.KeyModule.class,
          MediaCallState_HiltModules.KeyModule.class,
          MessageSearchViewModel_HiltModules.KeyModule.class,
          NavHostViewModel_HiltModules.KeyModule.class,
          NewChatViewModel_HiltModules.KeyModule.class,
          NotificationsSettingsViewModel_HiltModules.KeyModule.class,
          PasswordRecoveryViewModel127_HiltModules.KeyModule.class,
          PollArchiveViewModel_HiltModules.KeyModule.class,
          PollDetailsViewModel_HiltModules.KeyModule.class,
          PrivacySettingsViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          RecipientNamesViewModel_HiltModules.KeyModule.class,
          RecordVideoViewModel_HiltModules.KeyModule.class,
          RelativesTreeViewModel_HiltModules.KeyModule.class,
          ReportViewModel_HiltModules.KeyModule.class,
          RootViewModel_HiltModules.KeyModule.class,
          SecurityViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          ShareViewModel_HiltModules.KeyModule.class,
          ShellViewModel_HiltModules.KeyModule.class,
          StatusAvatarActionViewModel093_HiltModules.KeyModule.class,
          StatusesViewModel_HiltModules.KeyModule.class,
          SubgroupsViewModel_HiltModules.KeyModule.class,
          TermsGateViewModel_HiltModules.KeyModule.class,
          ThemesViewModel_HiltModules.KeyModule.class,
          UpdatePromptViewModel_HiltModules.KeyModule.class,
          UserCardViewModel_HiltModules.KeyModule.class,
          VotingViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    // Besides the ViewModel KeyModules, ActivityRetainedC installs the retained lifecycle module
    // and the activity SavedStateHandle module. It exposes the retained lifecycle through
    // HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint. Because
    // ViewModelC is its child, a ViewModel may depend on ActivityRetainedScoped objects, yet each
    // ViewModel still gets its own ViewModelC.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Installed only in SingletonC, so a ServiceC has the application component as its sole ancestor
   * and cannot see activity, retained or ViewModel bindings.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    /**
     * Backs ServiceComponentManager.ServiceComponentBuilderEntryPoint, implemented by SingletonC,
     * through which a service's component manager gets a builder for its own component.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.ServiceComponent}.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent, CallForegroundService_GeneratedInjector, ScreenShareService_GeneratedInjector, XionMessagingService_GeneratedInjector, VoicePlaybackService_GeneratedInjector {
    /**
     * ServiceC installs no modules of its own. It implements four injector interfaces, for
     * CallForegroundService, ScreenShareService, XionMessagingService and VoicePlaybackService,
     * which give each of those services an inject method. That method is fed by singleton bindings
     * plus anything ServiceScoped, and a ServiceScoped object lives for one service's component.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * A generated component for injection use by the {@link dagger.hilt.android.components.SingletonComponent}.
   */
  @Component(
      modules = {
          AdminModule.class,
          AnnouncementsModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          AuthModule.class,
          AutoMediaModule090.class,
          CallApiModule.class,
          CallPeopleModule.class,
          CallsLogModule.class,
          ChannelsModule.class,
          ChatHeaderCacheModule.class,
          ChatInfoModule.class,
          ChatMediaCacheModule.class,
          ChatScreenModule.class,
          ChatsModule.class,
          ChatsSessionModule.class,
          ContactAliasesModule080.class,
          ContactNamesModule.class,
          ContactPreviewModule103.class,
          CoroutinesModule.class,
          DatabaseModule.class,
          DeviceLinkModule.class,
          EmailRecoveryModule127.class,
          EventsModule.class,
          FamiliesModule.class,
          FamiliesSessionModule.class,
          FeedModule.class,
          FlutterMigrationModule.class,
          FormalTreeModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          InstallationReporterModule077.class,
          InviteModule.class,
          JsonDiskCacheModule.class,
          MigrationStepModule.class,
          MissedCallsModule.class,
          ModerationModule.class,
          NetworkModule.class,
          PollsModule.class,
          PushBindingModule128.class,
          PushInlineBindingModule128.class,
          PushModule.class,
          PushNotificationsModule.class,
          PushTargetModule076.class,
          ReadStateCacheModule.class,
          ReadsModule.class,
          RealtimeModule.class,
          RuntimeModule.class,
          RuntimeSessionModule.class,
          SafetyHooksModule.class,
          SafetyModule.class,
          SettingsModule.class,
          ShareModule.class,
          StatusesModule.class,
          StoreUpdaterModule.class,
          TextSendPresentationModule124.class,
          ThemesModule.class,
          TokenStorageModule.class,
          UpdateModule.class,
          UsersModule.class,
          VoiceSessionModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          YouTubeSessionModule113.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements XionApp_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, PushReadyWorker128.Dependencies, IncomingCallActionReceiver.Deps, HiltWrapper_ChatQuoteEntryPoint122, ChatMediaEntryPoint, HiltWrapper_ContactPreviewEntryPoint103, GalleryEntryPoint, HiltWrapper_YouTubePreviewEntryPoint113 {
  }
}

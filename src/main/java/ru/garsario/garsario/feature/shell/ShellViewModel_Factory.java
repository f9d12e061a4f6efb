/*
 * Builds ShellViewModel from HomeTabs, ShellBadges, a SettingsBadge source, CallApi and
 * MissedCalls. create keeps the five providers. get resolves each one in order and passes the
 * results to newInstance, which calls the constructor. The HomeTabs and ShellBadges it needs are
 * the types built by the other factories in this package.
 */
package ru.garsario.garsario.feature.shell;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.chats.ui.list.MissedCalls;
import ru.garsario.garsario.feature.settings.ui.SettingsBadge;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ShellViewModel_Factory implements Factory<ShellViewModel> {
  private final Provider<HomeTabs> tabsProvider;

  private final Provider<ShellBadges> badgesProvider;

  private final Provider<SettingsBadge> settingsBadgeSourceProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<MissedCalls> missedProvider;

  private ShellViewModel_Factory(Provider<HomeTabs> tabsProvider,
      Provider<ShellBadges> badgesProvider, Provider<SettingsBadge> settingsBadgeSourceProvider,
      Provider<CallApi> callsProvider, Provider<MissedCalls> missedProvider) {
    this.tabsProvider = tabsProvider;
    this.badgesProvider = badgesProvider;
    this.settingsBadgeSourceProvider = settingsBadgeSourceProvider;
    this.callsProvider = callsProvider;
    this.missedProvider = missedProvider;
  }

  @Override
  public ShellViewModel get() {
    // Every get yields a new view model. Any sharing of the tabs, badges or call objects between
    // view models comes from how the providers are scoped, not from this factory.
    return newInstance(tabsProvider.get(), badgesProvider.get(), settingsBadgeSourceProvider.get(), callsProvider.get(), missedProvider.get());
  }

  public static ShellViewModel_Factory create(Provider<HomeTabs> tabsProvider,
      Provider<ShellBadges> badgesProvider, Provider<SettingsBadge> settingsBadgeSourceProvider,
      Provider<CallApi> callsProvider, Provider<MissedCalls> missedProvider) {
    return new ShellViewModel_Factory(tabsProvider, badgesProvider, settingsBadgeSourceProvider, callsProvider, missedProvider);
  }

  // Skips the providers entirely. The caller supplies all five values in constructor order.
  public static ShellViewModel newInstance(HomeTabs tabs, ShellBadges badges,
      SettingsBadge settingsBadgeSource, CallApi calls, MissedCalls missed) {
    return new ShellViewModel(tabs, badges, settingsBadgeSource, calls, missed);
  }
}

/*
 * Builds SearchViewModel instances from six providers: PluginManager, PlayerController,
 * DownloadTaskDao, PlayHistoryDao, DownloadSettingsManager and Context. The constructor or the
 * static create() stores the providers in that order. get() reads each provider once and passes
 * the six results to newInstance, which calls the SearchViewModel constructor directly. The
 * providers are the only state, so a single get() call makes six provider lookups and always
 * returns a new view model.
 */
package com.milanix.musicplayer.viewmodel;

import android.content.Context;

import com.milanix.musicplayer.data.local.dao.DownloadTaskDao;
import com.milanix.musicplayer.data.local.dao.PlayHistoryDao;
import com.milanix.musicplayer.data.plugin.manager.PluginManager;
import com.milanix.musicplayer.data.settings.DownloadSettingsManager;
import com.milanix.musicplayer.player.PlayerController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<PlayerController> playerControllerProvider;

  private final Provider<DownloadTaskDao> downloadTaskDaoProvider;

  private final Provider<PlayHistoryDao> playHistoryDaoProvider;

  private final Provider<DownloadSettingsManager> downloadSettingsManagerProvider;

  private final Provider<Context> contextProvider;

  public SearchViewModel_Factory(Provider<PluginManager> pluginManagerProvider,
      Provider<PlayerController> playerControllerProvider,
      Provider<DownloadTaskDao> downloadTaskDaoProvider,
      Provider<PlayHistoryDao> playHistoryDaoProvider,
      Provider<DownloadSettingsManager> downloadSettingsManagerProvider,
      Provider<Context> contextProvider) {
    this.pluginManagerProvider = pluginManagerProvider;
    this.playerControllerProvider = playerControllerProvider;
    this.downloadTaskDaoProvider = downloadTaskDaoProvider;
    this.playHistoryDaoProvider = playHistoryDaoProvider;
    this.downloadSettingsManagerProvider = downloadSettingsManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchViewModel get() {
    // Arguments match the constructor's parameter order, from PluginManager first to Context last;
    // each type is different, so a reordering would not compile.
    return newInstance(pluginManagerProvider.get(), playerControllerProvider.get(), downloadTaskDaoProvider.get(), playHistoryDaoProvider.get(), downloadSettingsManagerProvider.get(), contextProvider.get());
  }

  /**
   * Takes the same six providers in the same order as the constructor, giving a static entry point
   * for wiring the factory.
   */
  public static SearchViewModel_Factory create(Provider<PluginManager> pluginManagerProvider,
      Provider<PlayerController> playerControllerProvider,
      Provider<DownloadTaskDao> downloadTaskDaoProvider,
      Provider<PlayHistoryDao> playHistoryDaoProvider,
      Provider<DownloadSettingsManager> downloadSettingsManagerProvider,
      Provider<Context> contextProvider) {
    return new SearchViewModel_Factory(pluginManagerProvider, playerControllerProvider, downloadTaskDaoProvider, playHistoryDaoProvider, downloadSettingsManagerProvider, contextProvider);
  }

  /**
   * Builds the view model straight from six dependencies the caller already holds, with no
   * providers involved.
   */
  public static SearchViewModel newInstance(PluginManager pluginManager,
      PlayerController playerController, DownloadTaskDao downloadTaskDao,
      PlayHistoryDao playHistoryDao, DownloadSettingsManager downloadSettingsManager,
      Context context) {
    return new SearchViewModel(pluginManager, playerController, downloadTaskDao, playHistoryDao, downloadSettingsManager, context);
  }
}

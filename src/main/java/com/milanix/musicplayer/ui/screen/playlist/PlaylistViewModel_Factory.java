/*
 * Creates PlaylistViewModel instances for Dagger from seven providers: the playlist, song and
 * download-task DAOs, the player controller, the plugin manager, the download settings manager and
 * a Context. The constructor only stores the providers. get resolves all seven on every call and
 * passes them to newInstance, which calls the PlaylistViewModel constructor, so this factory never
 * caches and each get yields a new view model.
 */
package com.milanix.musicplayer.ui.screen.playlist;

import android.content.Context;

import com.milanix.musicplayer.data.local.dao.DownloadTaskDao;
import com.milanix.musicplayer.data.local.dao.PlaylistDao;
import com.milanix.musicplayer.data.local.dao.SongDao;
import com.milanix.musicplayer.data.plugin.manager.PluginManager;
import com.milanix.musicplayer.data.settings.DownloadSettingsManager;
import com.milanix.musicplayer.player.PlayerController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaylistViewModel_Factory implements Factory<PlaylistViewModel> {
  private final Provider<PlaylistDao> playlistDaoProvider;

  private final Provider<SongDao> songDaoProvider;

  private final Provider<PlayerController> playerControllerProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<DownloadTaskDao> downloadTaskDaoProvider;

  private final Provider<DownloadSettingsManager> downloadSettingsManagerProvider;

  private final Provider<Context> contextProvider;

  /**
   * Storing the providers resolves nothing, so building the factory does no work until get runs.
   */
  public PlaylistViewModel_Factory(Provider<PlaylistDao> playlistDaoProvider,
      Provider<SongDao> songDaoProvider, Provider<PlayerController> playerControllerProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<DownloadTaskDao> downloadTaskDaoProvider,
      Provider<DownloadSettingsManager> downloadSettingsManagerProvider,
      Provider<Context> contextProvider) {
    this.playlistDaoProvider = playlistDaoProvider;
    this.songDaoProvider = songDaoProvider;
    this.playerControllerProvider = playerControllerProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.downloadTaskDaoProvider = downloadTaskDaoProvider;
    this.downloadSettingsManagerProvider = downloadSettingsManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaylistViewModel get() {
    // Every provider is asked again on each call. Whether that returns a shared object or a new
    // one for each dependency is up to the provider, not this factory.
    return newInstance(playlistDaoProvider.get(), songDaoProvider.get(), playerControllerProvider.get(), pluginManagerProvider.get(), downloadTaskDaoProvider.get(), downloadSettingsManagerProvider.get(), contextProvider.get());
  }

  /**
   * Static form of the constructor, taking the same seven providers in the same order.
   */
  public static PlaylistViewModel_Factory create(Provider<PlaylistDao> playlistDaoProvider,
      Provider<SongDao> songDaoProvider, Provider<PlayerController> playerControllerProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<DownloadTaskDao> downloadTaskDaoProvider,
      Provider<DownloadSettingsManager> downloadSettingsManagerProvider,
      Provider<Context> contextProvider) {
    return new PlaylistViewModel_Factory(playlistDaoProvider, songDaoProvider, playerControllerProvider, pluginManagerProvider, downloadTaskDaoProvider, downloadSettingsManagerProvider, contextProvider);
  }

  /**
   * Parameter order follows the PlaylistViewModel constructor, with Context last. Every parameter
   * has a distinct type, so a reordering there shows up here as a compile error.
   */
  public static PlaylistViewModel newInstance(PlaylistDao playlistDao, SongDao songDao,
      PlayerController playerController, PluginManager pluginManager,
      DownloadTaskDao downloadTaskDao, DownloadSettingsManager downloadSettingsManager,
      Context context) {
    return new PlaylistViewModel(playlistDao, songDao, playerController, pluginManager, downloadTaskDao, downloadSettingsManager, context);
  }
}

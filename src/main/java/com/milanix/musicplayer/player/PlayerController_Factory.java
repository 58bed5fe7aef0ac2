/*
 * Builds PlayerController objects for Dagger from four providers: a Context, a PluginManager, a
 * PlayHistoryDao and a PlaybackSettingsManager. The constructor and create only store the
 * providers. Each get call asks every provider for a value and passes the four values to
 * newInstance, which calls the PlayerController constructor. Nothing is cached here, so every get
 * returns a new PlayerController; any sharing must come from how the providers themselves are set
 * up.
 */
package com.milanix.musicplayer.player;

import android.content.Context;

import com.milanix.musicplayer.data.local.dao.PlayHistoryDao;
import com.milanix.musicplayer.data.plugin.manager.PluginManager;
import com.milanix.musicplayer.data.settings.PlaybackSettingsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerController_Factory implements Factory<PlayerController> {
  private final Provider<Context> contextProvider;

  private final Provider<PluginManager> pluginManagerProvider;

  private final Provider<PlayHistoryDao> playHistoryDaoProvider;

  private final Provider<PlaybackSettingsManager> playbackSettingsManagerProvider;

  public PlayerController_Factory(Provider<Context> contextProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<PlayHistoryDao> playHistoryDaoProvider,
      Provider<PlaybackSettingsManager> playbackSettingsManagerProvider) {
    this.contextProvider = contextProvider;
    this.pluginManagerProvider = pluginManagerProvider;
    this.playHistoryDaoProvider = playHistoryDaoProvider;
    this.playbackSettingsManagerProvider = playbackSettingsManagerProvider;
  }

  @Override
  public PlayerController get() {
    // Providers are read in the order of the PlayerController constructor parameters, so a change
    // to that constructor means changing this call and newInstance together.
    return newInstance(contextProvider.get(), pluginManagerProvider.get(), playHistoryDaoProvider.get(), playbackSettingsManagerProvider.get());
  }

  public static PlayerController_Factory create(Provider<Context> contextProvider,
      Provider<PluginManager> pluginManagerProvider,
      Provider<PlayHistoryDao> playHistoryDaoProvider,
      Provider<PlaybackSettingsManager> playbackSettingsManagerProvider) {
    return new PlayerController_Factory(contextProvider, pluginManagerProvider, playHistoryDaoProvider, playbackSettingsManagerProvider);
  }

  /**
   * Lets code that already holds all four dependencies build a PlayerController without going
   * through providers.
   */
  public static PlayerController newInstance(Context context, PluginManager pluginManager,
      PlayHistoryDao playHistoryDao, PlaybackSettingsManager playbackSettingsManager) {
    return new PlayerController(context, pluginManager, playHistoryDao, playbackSettingsManager);
  }
}

/*
 * Builds MainViewModel instances from four providers: PlayerController, PlaylistDao, SongDao and
 * PlayHistoryDao. The constructor or the static create() stores the providers, and get() reads
 * each one and passes the results to newInstance, which calls the MainViewModel constructor
 * directly. The factory holds nothing besides these providers, so every get() call produces a new
 * view model, and each of the four providers is asked again on every call.
 */
package com.milanix.musicplayer.viewmodel;

import com.milanix.musicplayer.data.local.dao.PlayHistoryDao;
import com.milanix.musicplayer.data.local.dao.PlaylistDao;
import com.milanix.musicplayer.data.local.dao.SongDao;
import com.milanix.musicplayer.player.PlayerController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<PlayerController> playerControllerProvider;

  private final Provider<PlaylistDao> playlistDaoProvider;

  private final Provider<SongDao> songDaoProvider;

  private final Provider<PlayHistoryDao> playHistoryDaoProvider;

  public MainViewModel_Factory(Provider<PlayerController> playerControllerProvider,
      Provider<PlaylistDao> playlistDaoProvider, Provider<SongDao> songDaoProvider,
      Provider<PlayHistoryDao> playHistoryDaoProvider) {
    this.playerControllerProvider = playerControllerProvider;
    this.playlistDaoProvider = playlistDaoProvider;
    this.songDaoProvider = songDaoProvider;
    this.playHistoryDaoProvider = playHistoryDaoProvider;
  }

  @Override
  public MainViewModel get() {
    // Arguments follow the MainViewModel constructor's parameter order; all four types differ, so
    // passing them in the wrong order would fail to compile.
    return newInstance(playerControllerProvider.get(), playlistDaoProvider.get(), songDaoProvider.get(), playHistoryDaoProvider.get());
  }

  /**
   * Same as the constructor; it gives callers a static entry point that takes the four providers
   * in the same order.
   */
  public static MainViewModel_Factory create(
      Provider<PlayerController> playerControllerProvider,
      Provider<PlaylistDao> playlistDaoProvider, Provider<SongDao> songDaoProvider,
      Provider<PlayHistoryDao> playHistoryDaoProvider) {
    return new MainViewModel_Factory(playerControllerProvider, playlistDaoProvider, songDaoProvider, playHistoryDaoProvider);
  }

  /**
   * Lets a caller that already holds the four dependencies build a view model without providers.
   */
  public static MainViewModel newInstance(PlayerController playerController,
      PlaylistDao playlistDao, SongDao songDao, PlayHistoryDao playHistoryDao) {
    return new MainViewModel(playerController, playlistDao, songDao, playHistoryDao);
  }
}

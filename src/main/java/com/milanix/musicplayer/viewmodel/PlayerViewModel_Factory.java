/*
 * Builds PlayerViewModel instances from three providers: PlayerController, DownloadTaskDao and
 * Context. The constructor or the static create() stores them, and get() reads all three and hands
 * the results to newInstance, which calls the PlayerViewModel constructor. The providers are the
 * only state, so each get() call asks every provider again and returns a new view model.
 */
package com.milanix.musicplayer.viewmodel;

import android.content.Context;

import com.milanix.musicplayer.data.local.dao.DownloadTaskDao;
import com.milanix.musicplayer.player.PlayerController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  private final Provider<PlayerController> playerControllerProvider;

  private final Provider<DownloadTaskDao> downloadTaskDaoProvider;

  private final Provider<Context> contextProvider;

  public PlayerViewModel_Factory(Provider<PlayerController> playerControllerProvider,
      Provider<DownloadTaskDao> downloadTaskDaoProvider, Provider<Context> contextProvider) {
    this.playerControllerProvider = playerControllerProvider;
    this.downloadTaskDaoProvider = downloadTaskDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Arguments are read in constructor order: controller, then DAO, then Context; the three
    // distinct types make a wrong order a compile error.
    return newInstance(playerControllerProvider.get(), downloadTaskDaoProvider.get(), contextProvider.get());
  }

  public static PlayerViewModel_Factory create(
      Provider<PlayerController> playerControllerProvider,
      Provider<DownloadTaskDao> downloadTaskDaoProvider, Provider<Context> contextProvider) {
    return new PlayerViewModel_Factory(playerControllerProvider, downloadTaskDaoProvider, contextProvider);
  }

  /**
   * Builds the view model directly from dependencies the caller already has, bypassing the
   * providers.
   */
  public static PlayerViewModel newInstance(PlayerController playerController,
      DownloadTaskDao downloadTaskDao, Context context) {
    return new PlayerViewModel(playerController, downloadTaskDao, context);
  }
}

/*
 * Builds DownloadViewModel instances for Dagger from two providers, one for a DownloadTaskDao and
 * one for a Context. The constructor or the static create() stores the providers, and get() reads
 * both and passes the results to newInstance, which calls the view model constructor. Only the
 * providers are held as state, so each get() call builds a fresh view model.
 */
package com.milanix.musicplayer.viewmodel;

import android.content.Context;

import com.milanix.musicplayer.data.local.dao.DownloadTaskDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DownloadViewModel_Factory implements Factory<DownloadViewModel> {
  private final Provider<DownloadTaskDao> downloadTaskDaoProvider;

  private final Provider<Context> contextProvider;

  public DownloadViewModel_Factory(Provider<DownloadTaskDao> downloadTaskDaoProvider,
      Provider<Context> contextProvider) {
    this.downloadTaskDaoProvider = downloadTaskDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DownloadViewModel get() {
    // Arguments are read in the constructor's parameter order, DAO first and Context second.
    return newInstance(downloadTaskDaoProvider.get(), contextProvider.get());
  }

  public static DownloadViewModel_Factory create(Provider<DownloadTaskDao> downloadTaskDaoProvider,
      Provider<Context> contextProvider) {
    return new DownloadViewModel_Factory(downloadTaskDaoProvider, contextProvider);
  }

  /**
   * Builds the view model directly from dependencies the caller already holds, without going
   * through providers.
   */
  public static DownloadViewModel newInstance(DownloadTaskDao downloadTaskDao, Context context) {
    return new DownloadViewModel(downloadTaskDao, context);
  }
}

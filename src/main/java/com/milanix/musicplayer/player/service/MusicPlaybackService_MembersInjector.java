/*
 * Fills MusicPlaybackService's okHttpClient field from a stored provider. injectMembers fetches
 * one client per call and passes it to the static injectOkHttpClient, which assigns it.
 */
package com.milanix.musicplayer.player.service;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MusicPlaybackService_MembersInjector implements MembersInjector<MusicPlaybackService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public MusicPlaybackService_MembersInjector(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  public static MembersInjector<MusicPlaybackService> create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new MusicPlaybackService_MembersInjector(okHttpClientProvider);
  }

  @Override
  public void injectMembers(MusicPlaybackService instance) {
    injectOkHttpClient(instance, okHttpClientProvider.get());
  }

  public static void injectOkHttpClient(MusicPlaybackService instance, OkHttpClient okHttpClient) {
    // The field is written directly, so it cannot be private, and code that reads it before
    // injectMembers runs sees its earlier value.
    instance.okHttpClient = okHttpClient;
  }
}

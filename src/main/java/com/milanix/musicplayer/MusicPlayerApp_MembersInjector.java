/*
 * Fills MusicPlayerApp's workerFactory field from a provider when Hilt injects the application.
 */
package com.milanix.musicplayer;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MusicPlayerApp_MembersInjector implements MembersInjector<MusicPlayerApp> {
  // Queried on each injectMembers call, and the provider decides whether instances are shared.
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public MusicPlayerApp_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<MusicPlayerApp> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new MusicPlayerApp_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(MusicPlayerApp instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  // Writes the field directly, so workerFactory must stay non-private. Being static, it can be
  // called without an injector instance.
  public static void injectWorkerFactory(MusicPlayerApp instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}

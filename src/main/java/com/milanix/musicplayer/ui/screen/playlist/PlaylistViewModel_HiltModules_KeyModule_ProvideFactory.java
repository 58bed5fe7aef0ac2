/*
 * Provides KeyModule's boolean as a Dagger factory. get delegates to the static provide, which
 * returns the value of KeyModule.provide, true.
 */
package com.milanix.musicplayer.ui.screen.playlist;

import dagger.internal.Factory;

public final class PlaylistViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PlaylistViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlaylistViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single shared instance until create is first called,
   * relying on Java's lazy class initialization.
   */
  private static final class InstanceHolder {
    private static final PlaylistViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlaylistViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

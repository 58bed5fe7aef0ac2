/*
 * Holds the PlaylistViewModel class name as a string, next to a static field of that type.
 */
package com.milanix.musicplayer.ui.screen.playlist;

public final class PlaylistViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PlaylistViewModel keepFieldType;

  public static String lazyClassKeyName = "com.milanix.musicplayer.ui.screen.playlist.PlaylistViewModel";
}

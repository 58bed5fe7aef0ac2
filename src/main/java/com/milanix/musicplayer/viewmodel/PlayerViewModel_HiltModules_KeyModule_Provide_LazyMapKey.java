/*
 * Holds the PlayerViewModel class name as the string key for the key-set entry.
 */
package com.milanix.musicplayer.viewmodel;

public final class PlayerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PlayerViewModel keepFieldType;

  public static String lazyClassKeyName = "com.milanix.musicplayer.viewmodel.PlayerViewModel";
}

/*
 * Holds the MainViewModel class name as the string key for the key-set entry.
 */
package com.milanix.musicplayer.viewmodel;

public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName = "com.milanix.musicplayer.viewmodel.MainViewModel";
}

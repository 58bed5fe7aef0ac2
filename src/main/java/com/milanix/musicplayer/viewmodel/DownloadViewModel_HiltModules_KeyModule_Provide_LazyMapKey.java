/*
 * Holds the DownloadViewModel class name as the string key for the key-set entry.
 */
package com.milanix.musicplayer.viewmodel;

public final class DownloadViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DownloadViewModel keepFieldType;

  public static String lazyClassKeyName = "com.milanix.musicplayer.viewmodel.DownloadViewModel";
}

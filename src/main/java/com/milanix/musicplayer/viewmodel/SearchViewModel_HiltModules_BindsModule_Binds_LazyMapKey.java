/*
 * Holds the SearchViewModel class name as the string key for the binds map entry.
 */
package com.milanix.musicplayer.viewmodel;

public final class SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SearchViewModel keepFieldType;

  public static String lazyClassKeyName = "com.milanix.musicplayer.viewmodel.SearchViewModel";
}

/*
 * Empty final class with no members or behavior of its own.
 */
package com.milanix.musicplayer;

public final class MusicPlayerApp_ComponentTreeDeps {
}

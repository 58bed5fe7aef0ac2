package com.milanix.musicplayer.di

import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import com.milanix.musicplayer.data.local.AppDatabase
import com.milanix.musicplayer.data.local.dao.DownloadTaskDao
import com.milanix.musicplayer.data.local.dao.PlayHistoryDao
import com.milanix.musicplayer.data.local.dao.PlaylistDao
import com.milanix.musicplayer.data.local.dao.PluginDao
import com.milanix.musicplayer.data.local.dao.SongDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Classes that inject a plain Context get the application context.
     */
    @Provides
    fun provideContext(@ApplicationContext context: Context): Context = context

    @Provides
    @Singleton
    fun provideDatabase(context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "music_player.db").build()

    @Provides
    fun provideSongDao(db: AppDatabase): SongDao = db.songDao()

    @Provides
    fun providePlaylistDao(db: AppDatabase): PlaylistDao = db.playlistDao()

    @Provides
    fun providePlayHistoryDao(db: AppDatabase): PlayHistoryDao = db.playHistoryDao()

    @Provides
    fun provideDownloadTaskDao(db: AppDatabase): DownloadTaskDao = db.downloadTaskDao()

    @Provides
    fun providePluginDao(db: AppDatabase): PluginDao = db.pluginDao()

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()
}

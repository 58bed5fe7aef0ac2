/*
 * Hilt application class that also acts as WorkManager's configuration provider, handing it Hilt's
 * worker factory so workers can receive injected dependencies.
 */
package com.milanix.musicplayer

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class MusicPlayerApp : Hilt_MusicPlayerApp(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
}

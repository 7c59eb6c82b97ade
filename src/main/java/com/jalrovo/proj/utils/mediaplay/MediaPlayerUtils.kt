/*
 * Keeps at most one MediaPlayer: each start() with a name set frees the previous player, then
 * builds, prepares and starts a new one.
 */
package com.jalrovo.proj.utils.mediaplay

import android.content.Context
import android.media.MediaPlayer
import com.jalrovo.core.utils.CDLog

/**
 * Plays one sound from assets. stop() ends and frees the player, so the next start() plays the
 * sound from its beginning.
 */
class MediaPlayerUtils(private val context: Context) {

    private var player: MediaPlayer? = null
    private var looping = false
    private var assetsName: String? = null

    val isPlaying: Boolean
        get() = player?.isPlaying ?: false

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun setAssetsName(name: String) {
        assetsName = name
    }

    fun start() {
        // Without an asset name, start() does nothing and any current sound keeps playing.
        val name = assetsName ?: return
        stop()
        try {
            val mediaPlayer = MediaPlayer()
            // Stored before loading, so the catch's stop() releases a player that failed to load.
            player = mediaPlayer
            context.assets.openFd(name).use {
                mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            // Looping is read only here, so setLooping applies from the next start().
            mediaPlayer.isLooping = looping
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            CDLog.d("MediaPlayerUtils start $name failed: $e")
            stop()
        }
    }

    fun stop() {
        player?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        player = null
    }

    fun destory() {
        stop()
    }
}

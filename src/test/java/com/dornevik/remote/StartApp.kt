/*
 * Provides scaffolding shared with StarnotMediaListenerTest. playerSession builds a fake player
 * session backed by a dynamic proxy and registers it with the shadow session manager.
 * enableListener grants notification-listener access through the secure setting. StartApp wires
 * both together and prints the listener's output. Callers run enableListener and playerSession
 * before querying the listener, then adjust metadata and state on the returned controller's
 * shadow.
 */
package com.dornevik.remote

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.SystemClock
import android.provider.Settings
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A player's media session, as the phone hands it on: each transport call it gets lands in [calls]. */
fun playerSession(ctx: Context, pkg: String, calls: MutableList<String>): MediaController {
    val binder = Binder()
    // Any ISessionController method not listed below is recorded as its name plus, if present, its
    // second argument, and returns null. asBinder, hashCode and equals are answered directly so
    // the token and controller can use the proxy.
    val session = Proxy.newProxyInstance(ISessionController::class.java.classLoader,
        arrayOf(ISessionController::class.java)) { proxy, method, args ->
        when (method.name) {
            "asBinder" -> binder
            "hashCode" -> 0
            "equals" -> proxy === args[0]
            else -> { calls += listOfNotNull(method.name, args?.getOrNull(1)).joinToString(" "); null }
        }
    } as ISessionController
    val controller = MediaController(ctx, MediaSession.Token(0, session))
    shadowOf(controller).setPackageName(pkg)
    // Adding the controller here is what makes it visible to session lookups made through
    // MediaSessionManager.
    shadowOf(ctx.getSystemService(MediaSessionManager::class.java)).addController(controller)
    return controller
}

/**
 * Overwrites the setting with this single component, so any other enabled listener is dropped.
 */
fun enableListener(ctx: Context) = Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
    ComponentName(ctx, StarnotMediaListener::class.java).flattenToString())

/** Starts the app on Robolectric's phone, with a player that plays a track, and prints what the listener reports. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        enableListener(ctx)
        // Creates and binds the service the way the system would once access is granted.
        Robolectric.buildService(StarnotMediaListener::class.java).create().bind()

        val calls = mutableListOf<String>()
        val player = playerSession(ctx, "com.spotify.music", calls)
        shadowOf(player).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue in Green")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Miles Davis")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 337_000L)
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
            .build())
        // Moves the clock forward so the playback timestamp 3 s earlier is positive.
        SystemClock.sleep(60_000L)
        shadowOf(player).setPlaybackState(PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 42_000L, 1f, SystemClock.elapsedRealtime() - 3_000L).build())

        println(StarnotMediaListener.getCurrentMediaJson(ctx))
        // Prints each action's boolean result, then the transport calls the fake player recorded.
        for (action in listOf("play", "pause", "next", "prev", "toggle", "seek")) {
            println("$action -> ${StarnotMediaListener.controlPhoneMedia(ctx, action, 90_000L)}")
        }
        println("player got: $calls")
    }
}

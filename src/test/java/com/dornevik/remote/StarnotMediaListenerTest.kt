/*
 * Checks the listener's two static entry points against sessions that Robolectric's shadow
 * MediaSessionManager hands out. getCurrentMediaJson reports the chosen session's track as JSON.
 * controlPhoneMedia turns action names into transport calls or, when no session is available, into
 * media key events. Each test builds players through playerSession, whose fake controller appends
 * every transport call to the shared calls list. The test then sets metadata and playback state on
 * the controller's shadow before querying. Most tests call enableListener first, because without
 * that secure setting the listener reports only that access is missing.
 */
package com.dornevik.remote

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaMetadata.METADATA_KEY_ALBUM_ART
import android.media.MediaMetadata.METADATA_KEY_ALBUM_ARTIST
import android.media.MediaMetadata.METADATA_KEY_TITLE
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.media.session.PlaybackState.STATE_PAUSED
import android.media.session.PlaybackState.STATE_PLAYING
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.util.Base64
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StarnotMediaListenerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A fresh list per test instance; every session made by player() appends its transport calls
     * here, so assertions see all sessions' calls in order.
     */
    private val calls = mutableListOf<String>()

    private fun json() = JSONObject(StarnotMediaListener.getCurrentMediaJson(ctx))
    private fun control(action: String, positionMs: Long = 0L) =
        StarnotMediaListener.controlPhoneMedia(ctx, action, positionMs)

    /**
     * artKey lets a test place the picture under METADATA_KEY_ART instead of album art.
     */
    private fun meta(title: String, artist: String? = null, duration: Long = 0L, art: Bitmap? = null,
                     artKey: String = METADATA_KEY_ALBUM_ART) = MediaMetadata.Builder()
        .putString(METADATA_KEY_TITLE, title).putString(METADATA_KEY_ALBUM_ARTIST, artist)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, duration).putBitmap(artKey, art).build()

    private fun state(state: Int, position: Long = 0L, speed: Float = 1f, updated: Long = 0L) =
        PlaybackState.Builder().setState(state, position, speed, updated).build()

    /**
     * Registers the session with the session manager before applying meta and state, so later
     * shadow updates on the returned controller change what the listener sees.
     */
    private fun player(pkg: String = "com.spotify.music", meta: MediaMetadata? = null, state: PlaybackState? = null) =
        playerSession(ctx, pkg, calls).also {
            shadowOf(it).setMetadata(meta)
            shadowOf(it).setPlaybackState(state)
        }

    private fun bitmap(side: Int, color: Int) =
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun phoneFindsAndBindsTheListener() {
        val intent = Intent(NotificationListenerService.SERVICE_INTERFACE)
        // single() fails unless exactly one service answers the listener intent.
        val service = ctx.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        assertEquals(StarnotMediaListener::class.java.name, service.name)
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, service.permission)
        assertNotNull(Robolectric.buildService(StarnotMediaListener::class.java).create().get().onBind(intent))

        val app = ctx.applicationInfo
        assertEquals("com.dornevik.remote", ctx.packageName)
        assertEquals(R.string.app_name, app.labelRes)
        assertEquals("Starnot Remote", ctx.packageManager.getApplicationLabel(app))
        assertEquals(R.mipmap.ic_launcher, app.icon)
        assertEquals(R.style.Theme_StarnotRemote, app.theme)
    }

    @Test
    fun permissionFollowsEnabledListeners() {
        assertFalse(StarnotMediaListener.isPermissionGranted(ctx))
        enableListener(ctx)
        assertTrue(StarnotMediaListener.isPermissionGranted(ctx))
    }

    @Test
    fun jsonWithoutAccessOrSessionSaysOnlyInactive() {
        player(meta = meta("Song"), state = state(STATE_PLAYING))
        // An exact string match: without access the JSON holds only these two keys, even though a
        // playing session is registered.
        assertEquals("""{"permission_granted":false,"active":false}""", StarnotMediaListener.getCurrentMediaJson(ctx))
        enableListener(ctx)
        // Removes the session added above, so the permitted case sees no controller at all.
        shadowOf(ctx.getSystemService(MediaSessionManager::class.java)).clearControllers()
        assertEquals("""{"permission_granted":true,"active":false}""", StarnotMediaListener.getCurrentMediaJson(ctx))
    }

    @Test
    fun jsonReportsThePlayingTrack() {
        enableListener(ctx)
        // Advances Robolectric's clock so that subtracting 3 s below still leaves a positive
        // elapsedRealtime timestamp.
        SystemClock.sleep(10_000L)
        player(meta = meta("  Blue in Green ", " Miles Davis ", 337_000L, bitmap(640, Color.BLUE)),
            state = state(STATE_PLAYING, 42_000L, 1f, SystemClock.elapsedRealtime() - 3_000L))

        val json = json()
        // Title and artist come back trimmed; position is 42 000 plus 3 000 ms elapsed at speed 1,
        // giving 45 000.
        assertEquals(listOf("true", "true", "Blue in Green", "Miles Davis", "Spotify", "45000", "337000"),
            listOf("active", "playing", "title", "artist", "app", "position_ms", "duration_ms").map { json.getString(it) })
        val jpeg = Base64.decode(json.getString("artwork_b64"), Base64.NO_WRAP)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the artwork is re-encoded as JPEG, and
        // the 640 px bitmap comes back scaled to 200 × 200.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        val art = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(200 to 200, art.width to art.height)
    }

    @Test
    fun controlsReachTheSessionTransport() {
        enableListener(ctx)
        val session = player(state = state(STATE_PLAYING))
        // All six succeed against a playing session; the padded, capitalised Toggle maps to pause
        // while playing, and seek passes 90 000 through to seekTo.
        for (action in listOf("play", "pause", "next", "prev", " Toggle ", "seek")) assertTrue(control(action, 90_000L))
        shadowOf(session).setPlaybackState(state(STATE_PAUSED))
        // Once the session is paused, toggle becomes play.
        control("toggle")
        // A negative seek adds nothing to calls, which the final list shows by ending with play.
        control("seek", -1L)
        // The fake controller records each method name plus its second argument, so only seekTo
        // shows a number.
        assertEquals(listOf("play", "pause", "next", "previous", "pause", "seekTo 90000", "play"), calls)
    }

    @Test
    fun withoutSessionMediaKeysGoToAudioManager() {
        val keys = mapOf("play" to KeyEvent.KEYCODE_MEDIA_PLAY, "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
            "next" to KeyEvent.KEYCODE_MEDIA_NEXT, "prev" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            "toggle" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        for (action in keys.keys) assertTrue(control(action))
        // Without a session, seek and unknown actions return false and dispatch nothing; the other
        // five each send one down and one up event, in map order.
        assertFalse(control("seek", 1_000L))
        assertFalse(control("stop"))
        assertEquals(keys.values.flatMap { listOf(KeyEvent.ACTION_DOWN to it, KeyEvent.ACTION_UP to it) },
            shadowOf(ctx.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents.map { it.action to it.keyCode })
    }

    @Test
    fun prefersThePlayingSessionThenOneWithMetadata() {
        enableListener(ctx)
        // VLC has neither metadata nor a playing state, so the paused Brave session with metadata
        // wins; a playing session then outranks both.
        player("org.videolan.vlc", state = state(STATE_PAUSED))
        player("com.brave.browser", meta("Podcast"), state(STATE_PAUSED))
        assertEquals("Brave", json().getString("app"))
        player("com.soundcloud.android", meta("Mix"), state(STATE_PLAYING))
        assertEquals("SoundCloud", json().getString("app"))
    }

    @Test
    fun appNamesFollowTheirRulesThenThePackageLabel() {
        enableListener(ctx)
        val session = player(meta = meta("Song"))
        // Known packages map to fixed names, this app to its own label, and an unlisted package to
        // "player".
        mapOf("com.google.android.apps.youtube.music" to "YT Music", "com.google.android.youtube" to "YouTube",
            "com.metrolist.music" to "Nova Sound", ctx.packageName to "Starnot Remote", "com.example.player" to "player")
            .forEach { (pkg, name) ->
                shadowOf(session).setPackageName(pkg)
                assertEquals(name, json().getString("app"))
            }
    }

    @Test
    fun positionIsInterpolatedWhilePlayingAndClamped() {
        enableListener(ctx)
        SystemClock.sleep(10_000L)
        // A timestamp 3 s in the past, kept positive by the sleep above.
        val then = SystemClock.elapsedRealtime() - 3_000L
        val session = player(meta = meta("Song", duration = 50_000L))
        fun positionAt(state: PlaybackState): Long {
            shadowOf(session).setPlaybackState(state)
            return json().getLong("position_ms")
        }
        // Playing at speed 2 gives 10 000 + 3 000 × 2 = 16 000.
        assertEquals(16_000L, positionAt(state(STATE_PLAYING, 10_000L, 2f, then)))
        // A paused state is not advanced.
        assertEquals(10_000L, positionAt(state(STATE_PAUSED, 10_000L, 1f, then)))
        // 49 000 + 3 000 = 52 000 is clamped to the 50 000 duration.
        assertEquals(50_000L, positionAt(state(STATE_PLAYING, 49_000L, 1f, then)))
        // A negative reported position is raised to 0.
        assertEquals(0L, positionAt(state(STATE_PAUSED, -1L)))
        shadowOf(session).setMetadata(meta("Song"))
        // With a zero duration there is no upper clamp, so the full 52 000 comes back.
        assertEquals(52_000L, positionAt(state(STATE_PLAYING, 49_000L, 1f, then)))
    }

    @Test
    fun artworkIsEncodedOncePerTrack() {
        enableListener(ctx)
        val session = player(meta = meta("One", art = bitmap(300, Color.RED)))
        val first = json().getString("artwork_b64")
        shadowOf(session).setMetadata(meta("One", art = bitmap(300, Color.GREEN)))
        // Same title with a new bitmap: the cached encoding is reused rather than recomputed.
        assertEquals(first, json().getString("artwork_b64"))

        val square = bitmap(200, Color.GREEN)
        // A new title with art under METADATA_KEY_ART is encoded afresh, and the encoder leaves
        // the caller's bitmap unrecycled.
        shadowOf(session).setMetadata(meta("Two", art = square, artKey = MediaMetadata.METADATA_KEY_ART))
        assertNotEquals(first, json().getString("artwork_b64"))
        assertFalse(square.isRecycled)
        shadowOf(session).setMetadata(meta("Three"))
        // A track without art reports an empty string, not the previous track's picture.
        assertEquals("", json().getString("artwork_b64"))
    }
}

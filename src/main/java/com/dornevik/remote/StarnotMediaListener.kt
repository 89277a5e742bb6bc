/*
 * Reads the phone's current media session and reports it as a JSON snapshot, and sends playback
 * commands to that session. Both public entry points first go through getActiveController, which
 * needs this app's notification-listener grant and picks one session from the active list.
 * getCurrentMediaJson turns that session's metadata and playback state into JSON.
 * controlPhoneMedia drives the session's transport controls, and falls back to media key events
 * through AudioManager. The companion keeps the last track key and its encoded artwork between
 * calls, so one cache is shared by every caller in the process.
 */
package com.dornevik.remote

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Base64
import android.view.KeyEvent
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * The companion holds all of the logic; the class serves as the component named when asking for
 * active sessions, so the listener grant applies to it.
 */
class StarnotMediaListener : NotificationListenerService() {

    companion object {
        /**
         * Title, artist and app of the track whose artwork was last processed; compared on each
         * snapshot to decide whether artwork must be encoded again.
         */
        private var lastArtKey: String = ""
        /**
         * Base64 JPEG of that track's artwork, returned on every call until the track key changes;
         * empty if that track had no bitmap or encoding failed.
         */
        private var lastArtB64: String = ""

        fun isPermissionGranted(ctx: Context): Boolean {
            // The setting is a flat string of enabled listener components, so a substring match on
            // the package name finds any of this app's components; a null setting yields false.
            val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
            return flat?.contains(ctx.packageName) == true
        }

        private fun getActiveController(ctx: Context): MediaController? {
            if (!isPermissionGranted(ctx)) return null
            return try {
                val msm  = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
                val cn   = ComponentName(ctx, StarnotMediaListener::class.java)
                val list = msm.getActiveSessions(cn)
                // Picks a playing session first, then the first with metadata, then the first in
                // the list; with A paused and B playing, B is chosen.
                if (list.isEmpty()) null
                else
                    // Prefer playing session first, then one with metadata, then first available
                    list.firstOrNull    { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                        ?: list.firstOrNull { it.metadata != null }
                        ?: list.first()
            } catch (_: Exception) { null }
        }

        /**
         * Returns a JSON string describing the currently-playing media.
         * Keys: active, playing, title, artist, app, position_ms, duration_ms,
         *       artwork_b64, permission_granted
         */
        fun getCurrentMediaJson(ctx: Context): String {
            val obj = JSONObject()
            val perm = isPermissionGranted(ctx)
            // Written before the controller lookup so that even the inactive reply tells "no
            // grant" apart from "nothing playing".
            obj.put("permission_granted", perm)

            val controller = getActiveController(ctx)
            if (controller == null) {
                obj.put("active", false)
                return obj.toString()
            }

            val meta = controller.metadata
            val state = controller.playbackState

            val title  = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?.trim().orEmpty()
            // Falls back to the album artist; if both are absent the result is an empty string.
            val artist = (meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST))
                ?.trim().orEmpty()
            // A missing duration reads as 0, which also turns off the upper clamp below.
            val duration = meta?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
            val isPlaying = state?.state == PlaybackState.STATE_PLAYING

            // Interpolate playback position from the last reported update
            var posMs = state?.position ?: 0L
            // Reported position 60000 ms at elapsedRealtime 1000000, now 1005000, speed 1.0 gives
            // a delta of 5000 and 65000 ms; at speed 2.0 it gives 70000 ms. Paused sessions keep
            // the reported position.
            if (isPlaying && state != null && state.lastPositionUpdateTime > 0L) {
                val delta = ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime)
                        * state.playbackSpeed).toLong()
                if (delta > 0L) posMs += delta
            }
            if (duration > 0L && posMs > duration) posMs = duration
            if (posMs < 0L) posMs = 0L

            val pkg     = controller.packageName ?: ""
            val appName = cleanAppLabel(ctx, pkg)

            // Only re-encode artwork when the track actually changes
            val trackKey = "$title|$artist|$appName"
            // The cache is cleared before decoding, so a track with no bitmap or a failed encode
            // returns empty artwork rather than the previous track's.
            if (trackKey != lastArtKey) {
                lastArtKey = trackKey
                lastArtB64 = ""
                val rawBmp: Bitmap? = meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                    ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_ART)
                if (rawBmp != null) {
                    try {
                        // Center-crop square → scale 200×200 → JPEG q78
                        val side   = minOf(rawBmp.width, rawBmp.height).coerceAtLeast(1)
                        val cropped = Bitmap.createBitmap(rawBmp,
                            (rawBmp.width  - side) / 2,
                            (rawBmp.height - side) / 2,
                            side, side)
                        val scaled  = Bitmap.createScaledBitmap(cropped, 200, 200, true)
                        // The bitmap helpers may hand back their source object, so identity checks
                        // stop the crop from being recycled while still in use.
                        if (cropped != rawBmp && cropped != scaled) cropped.recycle()
                        val baos = ByteArrayOutputStream()
                        scaled.compress(Bitmap.CompressFormat.JPEG, 78, baos)
                        // The raw bitmap belongs to the session metadata and is never recycled
                        // here.
                        if (scaled != rawBmp) scaled.recycle()
                        lastArtB64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                    } catch (_: Exception) {}
                }
            }

            // Active depends only on title or artist, so a session without them reports false even
            // though the other fields are filled.
            obj.put("active",      title.isNotEmpty() || artist.isNotEmpty())
            obj.put("playing",     isPlaying)
            obj.put("title",       title)
            obj.put("artist",      artist)
            obj.put("app",         appName)
            obj.put("position_ms", posMs)
            obj.put("duration_ms", duration)
            obj.put("artwork_b64", lastArtB64)
            return obj.toString()
        }

        /**
         * Controls playback on the phone.
         * Tries MediaController first, falls back to media key events.
         */
        fun controlPhoneMedia(ctx: Context, action: String, positionMs: Long): Boolean {
            // Lower-casing and trimming make " Play" and "PLAY" match the same branch.
            val normalAction = action.lowercase().trim()
            val controller = getActiveController(ctx)

            if (controller != null) {
                try {
                    val tc = controller.transportControls
                    // An action matching no branch does nothing here, yet still returns true
                    // below.
                    when (normalAction) {
                        "play"   -> tc.play()
                        "pause"  -> tc.pause()
                        "next"   -> tc.skipToNext()
                        "prev"   -> tc.skipToPrevious()
                        "seek"   -> if (positionMs >= 0) tc.seekTo(positionMs)
                        "toggle" -> {
                            val playing = controller.playbackState?.state == PlaybackState.STATE_PLAYING
                            if (playing) tc.pause() else tc.play()
                        }
                    }
                    // True means the command was handed to the controller, not that the player
                    // carried it out.
                    return true
                } catch (_: Exception) { /* Fall through to AudioManager */ }
            }

            // Fallback: AudioManager key events
            val keyCode = when (normalAction) {
                "play"   -> KeyEvent.KEYCODE_MEDIA_PLAY
                "pause"  -> KeyEvent.KEYCODE_MEDIA_PAUSE
                "next"   -> KeyEvent.KEYCODE_MEDIA_NEXT
                "prev"   -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                "toggle" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                else     -> return false
            }
            return try {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // A down event followed by an up event forms one full key press.
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   keyCode))
                true
            } catch (_: Exception) { false }
        }

        private fun cleanAppLabel(ctx: Context, pkg: String): String {
            val p = pkg.lowercase()
            // Branches are tested in order and the first match wins, so the youtube.music check
            // must stay above the plain youtube one.
            return when {
                p.contains("metrolist") || p.contains("nova")  -> "Nova Sound"
                p.contains("spotify")                           -> "Spotify"
                p.contains("youtube.music")                     -> "YT Music"
                p.contains("youtube")                           -> "YouTube"
                p.contains("soundcloud")                        -> "SoundCloud"
                p.contains("chrome")                            -> "Chrome"
                p.contains("brave")                             -> "Brave"
                p.contains("vlc")                               -> "VLC"
                else -> try {
                    val pm = ctx.packageManager
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                } catch (_: Exception) {
                    // When the package is not installed or has no label, the last dotted segment
                    // is used, so com.example.player becomes player.
                    pkg.substringAfterLast('.')
                }
            }
        }
    }
}

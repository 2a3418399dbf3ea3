/*
 * A concrete audio service for sound playback on the ring stream, driven by start intents whose
 * action selects play, pause, skip, stop, rewind, URL playback, or a conditional pause or resume.
 * The track and playback callbacks it overrides are left empty. Audio focus is requested as
 * transient with ducking allowed. On API 26 and later, one AudioFocusRequest is built lazily and
 * reused for both requesting and abandoning focus. Local clients bind through a binder that wraps
 * this service.
 */
package com.mivorio.dev800077.app920601;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    public static final String PLAY_ACTION =
        "com.mivorio.dev800077.app920601.soundboard.action.PLAY";
    public static final String PAUSE_ACTION =
        "com.mivorio.dev800077.app920601.soundboard.action.PAUSE";
    public static final String STOP_ACTION =
        "com.mivorio.dev800077.app920601.soundboard.action.STOP";
    public static final String SKIP_ACTION =
        "com.mivorio.dev800077.app920601.soundboard.action.SKIP";
    public static final String REWIND_ACTION =
        "com.mivorio.dev800077.app920601.soundboard.action.REWIND";

    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getSoundType() {
        return 1;
    }

    @Override
    final int getStreamType() {
        // Playback is routed to the ringer stream, so the ringer volume governs it.
        return AudioManager.STREAM_RING;
    }

    @Override
    protected final void onTrackChanged(String trackName, long trackDuration) {
        // Do Nothing
    }

    @Override
    protected final void onTrackError(String trackName) {
        // Do Nothing
    }

    @Override
    final void play(Intent intent) {
        // When already playing, the current transport is sought back to 0 before the intent goes
        // to the base play, but only if a transport exists and supports seeking; otherwise the
        // base play handles the intent alone.
        if (playbackState == PlayerState.Playing && transport != null && transport.supports(MediaAction.MediaCommand.SEEK_TO))
            transport.seekTo(0);
        super.play(intent);
    }

    @Override
    protected final void onPlayPaused() {
        // Do Nothing
    }

    @Override
    protected final void onPlayStarted() {
        // Do Nothing
    }

    @Override
    protected final void onPlayStopped() {
        // Do Nothing
    }

    @Override
    protected final void onPlayCompleted() {
        // Do Nothing
    }

    @Override
    final void requestAudioFocus() {
        // API 26 and later request focus with an AudioFocusRequest; older releases pass the same
        // gain directly. The state only becomes Focused when the request succeeds, and an
        // existing focus is never requested twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused &&
                focusListener != null &&
                focusListener.requestFocus(getAudioFocusRequest()))
                focusState = FocusState.Focused;
        } else if (focusState != FocusState.Focused &&
                   focusListener != null &&
                   focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            focusState = FocusState.Focused;
     }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once on first use and then cached, so releaseAudioFocus abandons the same request
        // object that was used to gain focus; the listener stored is whatever focusListener holds
        // at that first build.
        if (audioFocusRequest == null) {
            // Accepting delayed gain lets the system grant focus later through the listener, and
            // pausing when ducked makes the system notify the listener instead of lowering the
            // volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This mirrors requestAudioFocus: only held focus is abandoned, and the state drops to
            // NoFocus only when abandoning succeeds, so a failed release leaves it Focused.
            if (focusState == FocusState.Focused &&
                focusListener != null &&
                focusListener.abandonFocusRequest(getAudioFocusRequest()))
                focusState = FocusState.NoFocus;
        } else if (focusState == FocusState.Focused &&
                   focusListener != null &&
                   focusListener.abandonFocus())
            focusState = FocusState.NoFocus;
    }

    @Override
    public final String getPlayAction() {
        return PLAY_ACTION;
    }

    @Override
    public final String getPauseAction() {
        return PAUSE_ACTION;
    }

    @Override
    public final String getSkipAction() {
        return SKIP_ACTION;
    }

    @Override
    public final String getStopAction() {
        return STOP_ACTION;
    }

    @Override
    public final String getRewindAction() {
        return REWIND_ACTION;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State becomes Playing before playback starts; the notification joins the now-playing
        // text and the playing label, so a text of "Rain" with a label of "Playing" shows "Rain
        // (Playing)".
        setPlaybackState(PlayerState.Playing);
        updateNotification(getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action not listed here matches no branch and does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAY_ACTION.equals(action)) {
                play(intent);
            } else if (PAUSE_ACTION.equals(action)) {
                pause(true);
            } else if (SKIP_ACTION.equals(action)) {
                skipTrack();
            } else if (STOP_ACTION.equals(action)) {
                stop();
            } else if (REWIND_ACTION.equals(action)) {
                rewind();
            } else if ("com.mivorio.dev800077.app920601.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev800077.app920601.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev800077.app920601.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }
}

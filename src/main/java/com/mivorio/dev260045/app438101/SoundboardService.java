/*
 * A playback service built on AudioService and driven by intents. onStartCommand maps each action
 * string to a base-class operation, and unknown or missing actions do nothing. The lifecycle and
 * progress hooks are left empty. The accessors expose this service's own action constants.
 * onPrepared moves to Playing and then refreshes the notification. play first rewinds a track that
 * is already playing, then defers to the base class. Binding hands out a ServiceBinder that wraps
 * this instance.
 */
package com.mivorio.dev260045.app438101;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * This prefix is shared by every action string and ends with a dot, so ACTION_PLAY becomes the
     * prefix followed by "soundboard.action.PLAY".
     */
    private final static String URI = "com.mivorio.dev260045.app438101.";

    public final static String ACTION_PLAY = URI + "soundboard.action.PLAY";
    public final static String ACTION_PAUSE = URI + "soundboard.action.PAUSE";
    public final static String ACTION_STOP = URI + "soundboard.action.STOP";
    public final static String ACTION_SKIP = URI + "soundboard.action.SKIP";
    public final static String ACTION_REWIND = URI + "soundboard.action.REWIND";
    public final static String ACTION_URL = URI + "soundboard.action.URL";
    public final static String ACTION_PAUSE_IF_PLAYING = URI + "soundboard.action.PAUSE_IF_PLAYING";
    public final static String ACTION_PLAY_IF_PAUSED = URI + "soundboard.action.PLAY_IF_PAUSED";

    @Override
    protected final void onPlay() {
        // Nothing to do...
    }

    @Override
    protected final void onPause() {
        // Nothing to do...
    }

    @Override
    protected final void onStop() {
        // Nothing to do...
    }

    @Override
    protected final void onReset() {
        // Nothing to do...
    }

    @Override
    protected final void onProgressUpdate(String source, long duration) {
        // Nothing to do...
    }

    @Override
    protected final void onSourceChanged(String source) {
        // Nothing to do...
    }

    /**
     * Each getAction* override returns the matching constant, so the base class gets this
     * service's action strings and not hard-coded ones.
     */
    @Override
    public final String getActionPlay() {
        return ACTION_PLAY;
    }

    @Override
    public final String getActionPause() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getActionStop() {
        return ACTION_STOP;
    }

    @Override
    public final String getActionSkip() {
        return ACTION_SKIP;
    }

    @Override
    public final String getActionRewind() {
        return ACTION_REWIND;
    }

    @Override
    final int getFirstState() {
        return 1;
    }

    @Override
    final int getSecondState() {
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind call creates a new ServiceBinder that holds this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    /**
     * Runs once the MediaPlayer has finished preparing. The state is set to Playing, then the
     * notification text gets the localized "playing" suffix, for example "Track (playing)". The
     * refresh comes last, so it picks up the new text.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Enter the Playing state first
        setState(PlaybackState.Playing);
        // Show the track name with the "playing" suffix
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Finally handle notification
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent may be null, as onStartCommand allows. In that case no action runs and only
        // the return value takes effect.
        if (intent != null) {
            final String action = intent.getAction();

            // Each constant is compared through equals on the constant, so a null action matches
            // no branch, and an unrecognised action is ignored without error.
            if (ACTION_PLAY.equals(action))
                play(intent);
            else if (ACTION_PAUSE.equals(action))
                pause(true);
            else if (ACTION_SKIP.equals(action))
                skip();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_REWIND.equals(action))
                rewind();
            else if (ACTION_URL.equals(action))
                playUrl(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                playIfPaused(intent);

        }
        // Not sticky: the service is not re-created after being killed
        return START_NOT_STICKY;
    }

    /**
     * A request is made only when focus is not already Focused and a focusHelper exists. The field
     * changes only if requestFocus returns true; otherwise focus keeps its previous value.
     */
    @Override
    final void requestFocus() {
        // Only try to get focus if we don't have focus already.
        if (focus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(3))
            focus = AudioFocus.Focused;
    }

    /**
     * If playback is already Playing and the player supports SEEK_TO, the position goes back to 0,
     * so a repeated play restarts the track. super.play then runs in every case, including when no
     * seek happened.
     */
    @Override
    final void play(Intent intent) {
        // Simply restart current track in case the user tries to play again while it is already playing
        if (state == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Feature.SEEK_TO))
            player.seekTo(0);

        super.play(intent);
    }
}

/*
 * Wraps one MediaPlayer for the service's lifetime and is bound in-process through LocalBinder.
 * sendCommand reads the "action" extra and either drives the player (play, pause, replay) or only
 * echoes the request as an event (next, previous, list_shuffle, loop_way), leaving the decision to
 * the receiver. Each of these actions answers with exactly one AUDIO_PLAYER_EVENT broadcast. While
 * playing, a runnable on the main-thread handler reposts itself each second to broadcast progress,
 * and the prepared flag guards player calls that need a loaded source.
 */
package com.bravevel.rk_r810s.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravevel.rk_r810s.util.DebugLog;

/**
 * Plays local audio files for AudioPlayFragment. Commands come in through sendCommand, answers
 * go out as "AUDIO_PLAYER_EVENT" broadcasts and progress as "AUDIO_PLAYER_PLAYING" broadcasts.
 */
public class AudioPlayService extends Service {
    private static final String TAG = "AudioPlayService";

    /**
     * Handed out by onBind; getService gives in-process callers a direct reference to this
     * instance.
     */
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only after prepare succeeded for the current path; play clears it before each reset.
     */
    private boolean prepared = false;

    /**
     * Metadata of the current song, replaced by play even when preparing fails, and copied into
     * every progress broadcast.
     */
    private String path;
    private String title;
    private String artist;
    private int duration;

    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    // 播放时每秒发送一次进度
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // When playback has paused or finished, the task does not repost, so the loop ends by
            // itself.
            if (prepared && player.isPlaying()) {
                sendProgress();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // On completion, ticks stop and a bare "finished" event is sent with no song extras.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopProgress();
                sendEvent(new Intent(), "finished");
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Ticks are removed before release so the progress task never queries a released player.
        stopProgress();
        player.release();
        prepared = false;
        super.onDestroy();
    }

    public void sendCommand(Intent intent) {
        String action = intent.getStringExtra("action");
        DebugLog.logInfo(TAG, "sendCommand: " + action);
        Intent event = new Intent();
        switch (action) {
            case "play":
                // The event's playNow is whether playback actually began: false when the request
                // had playNow false or when preparing failed.
                boolean playNow = intent.getBooleanExtra("playNow", false);
                boolean started = play(intent, playNow);
                event.putExtra("playNow", started);
                sendEvent(event, "play_event");
                break;
            case "pause":
                // The pause event and the stop of ticks happen even when nothing was playing.
                if (prepared && player.isPlaying()) {
                    player.pause();
                }
                stopProgress();
                sendEvent(event, "pause_event");
                break;
            case "replay":
                // On a paused player, start continues from the paused position; on one prepared
                // but never started, it begins at the start.
                if (prepared) {
                    player.start();
                    startProgress();
                    sendEvent(event, "replay_event");
                } else {
                    // 还没有准备好的歌曲，没有开始播放
                    sendEvent(event, "pause_event");
                }
                break;
            case "next":
                sendEvent(event, "next_event");
                break;
            case "previous":
                sendEvent(event, "previous_event");
                break;
            case "list_shuffle":
                // The flag is passed through unchanged; a missing extra becomes false.
                event.putExtra("list_is_order", intent.getBooleanExtra("list_is_order", false));
                sendEvent(event, "list_order_event");
                break;
            case "loop_way":
                // A missing extra becomes 1.
                event.putExtra("loop_way", intent.getIntExtra("loop_way", 1));
                sendEvent(event, "change_loop_event");
                break;
        }
    }

    /**
     * Prepares the song from the intent and starts it when playNow; returns whether it is playing.
     */
    private boolean play(Intent intent, boolean playNow) {
        path = intent.getStringExtra("path");
        title = intent.getStringExtra("title");
        artist = intent.getStringExtra("artist");
        duration = intent.getIntExtra("duration", 0);
        // Ticks stop and prepared is cleared before reset, so pause or replay arriving meanwhile
        // does not touch a half-loaded player.
        stopProgress();
        prepared = false;
        try {
            // reset returns the player to its idle state, so setDataSource is accepted whatever
            // the previous state was.
            player.reset();
            player.setDataSource(path);
            // prepare is synchronous and blocks the calling thread. Any exception from a bad path
            // or unsupported file yields false with prepared left false.
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            DebugLog.logInfo(TAG, "prepare failed: " + path);
            return false;
        }
        if (playNow) {
            player.start();
            startProgress();
        }
        return playNow;
    }

    private void startProgress() {
        // Removing first means repeated starts never run two loops, which would send two ticks a
        // second.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void stopProgress() {
        handler.removeCallbacks(progressTask);
    }

    private void sendProgress() {
        Intent intent = new Intent("AUDIO_PLAYER_PLAYING");
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("path", path);
        // The duration from the play intent wins; with 0, for example, the player's own
        // getDuration is sent instead.
        intent.putExtra("duration", duration > 0 ? duration : player.getDuration());
        intent.putExtra("current", player.getCurrentPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendEvent(Intent intent, String event) {
        // The action is set on the caller's intent so extras added earlier, such as playNow or
        // loop_way, travel with the event.
        intent.setAction("AUDIO_PLAYER_EVENT");
        intent.putExtra("event", event);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

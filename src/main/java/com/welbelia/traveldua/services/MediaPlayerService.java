/*
 * Foreground service that plays one bundled audio track. It is driven by event-bus ActionEvents
 * (play, stop, Bluetooth connect and disconnect), by notification buttons routed through a
 * MediaSession, and by audio focus changes. Playback is gated on a purchase token or an unexpired
 * trial read through SystemFacade, which also persists the playing and finished flags. While the
 * track plays, a once-a-second countdown posts elapsed-time events, and completion posts
 * FINISH_PLAYING. The flags mIsStop and mIsPlayed decide whether a focus change may resume
 * playback, and the session must exist before notification intents are handled.
 */
package com.welbelia.traveldua.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welbelia.traveldua.R;
import com.welbelia.traveldua.event.ActionEvent;
import com.welbelia.traveldua.facade.SystemFacade;
import com.welbelia.traveldua.util.Constants;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final int NOTIFICATION_ID = 1;
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    private MediaPlayer mMediaPlayer;
    private NotificationManager mNotificationManager;
    private AudioManager mAudioManager;
    private MediaSessionManager mManager;
    private MediaSession mSession;

    /**
     * Set to true after the track completes; while it is set, regaining audio focus does not
     * restart playback.
     */
    private boolean mIsPlayed;
    private boolean mIsHasDevice;
    private boolean mIsFirstTime;
    /**
     * Set to true after an explicit stop or pause; onAudioFocusChange ignores every focus change
     * while it is set.
     */
    private boolean mIsStop;
    private CountDownTimer mCountDownTimer;
    private MediaController mController;
    private SystemFacade mFacade;
    /**
     * Recomputed from the trial comparison on each startPlaying call.
     */
    private boolean mIsAppFree;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        mFacade = new SystemFacade(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mIsHasDevice = false;
        mIsPlayed = false;
        mIsFirstTime = true;
        mIsStop = false;
        // On Android O and later, the service is promoted to the foreground with a blank
        // notification on its own channel. buildNotification later reuses NOTIFICATION_ID, which
        // replaces this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Travel Dua",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();

            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the bus so no further events reach the destroyed service. It then
        // cancels the timer, frees the player and the session, and gives up audio focus.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSession != null)
            mSession.release();
        stopAudioFocus();
    }

    @Subscribe
    public void onEvent(final ActionEvent event) {

        // Stop and disconnect both halt and rewind playback and show a Play button. Only an
        // explicit IS_STOP sets mIsStop, so after a disconnect a later focus gain can still
        // resume.
        if (event.resultCode == Constants.IS_STOP || event.resultCode == Constants.BLUETOOTH_DEVICE_DISCONNECTED) {
            if (event.resultCode == Constants.IS_STOP)
                mIsStop = true;
            mIsHasDevice = false;
            stop();
            buildNotification(generateAction(android.R.drawable.ic_media_play,
                    "Play", ACTION_PLAY));
            if (event.resultCode == Constants.BLUETOOTH_DEVICE_DISCONNECTED)
                mIsFirstTime = true;
        } else if (event.resultCode == Constants.IS_PLAY || event.resultCode == Constants.BLUETOOTH_DEVICE_CONNECTED) {
            // Play and connect both clear the completed and stopped flags before calling play, so
            // later focus callbacks may resume playback. A connect also requests audio focus and
            // brings the app's task to the front. Only IS_PLAY posts the Pause button here;
            // startPlaying posts one when it creates a new player.
            if (event.resultCode == Constants.IS_PLAY) {
                buildNotification(generateAction(android.R.drawable.ic_media_pause,
                        "Pause", ACTION_PAUSE));
            }

            if (event.resultCode == Constants.BLUETOOTH_DEVICE_CONNECTED && mAudioManager != null) {
                setAudioFocus();
            }
            mIsPlayed = false;
            mIsHasDevice = true;
            mIsFirstTime = false;
            mIsStop = false;
            if (event.resultCode == Constants.BLUETOOTH_DEVICE_CONNECTED)
                moveToFront();
            mFacade.setIsFinish(false);
            play();
        }
    }

    private void setAudioFocus() {
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    private void stopAudioFocus() {
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Notification buttons deliver these actions to onStartCommand. Routing them through the
     * controller's transport controls lands them in the session callback, so buttons and
     * lock-screen controls share one code path. mController must already exist, which
     * onStartCommand ensures by initialising the session first.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();

        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            mController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            mController.getTransportControls().stop();
        }
    }

    /**
     * Each button's PendingIntent targets this service with its own action. Intents that differ in
     * action count as distinct PendingIntents, so the shared request code 1 does not merge them.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Posts under NOTIFICATION_ID, so each call replaces the previous notification instead of
     * adding one. Dismissing it sends ACTION_STOP, which ends the service through the session's
     * onStop.
     */
    private void buildNotification(NotificationCompat.Action action) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.album_larger);

        Intent stopIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, stopIntent, 0);
        // Create a new Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.album)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle("Travel Dua")
                .setContentText("Northwind Apps")
                .setWhen(0)
                .setAutoCancel(true)
                .setOngoing(true)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle())
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(largeIcon)
                .setDeleteIntent(pendingIntent);

        // Add the play/pause button
        builder.addAction(action);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later, channel "1" must exist before notify. Creating it again on each call is
        // allowed and leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel("1", "Northwind Apps", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mManager also serves as an init-once guard: the session and controller are built only on
        // the first start command.
        if (mManager == null) {
            initMediaSessions();
        }

        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void initMediaSessions() {
        mManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mSession = new MediaSession(getApplicationContext(), "simple player session");
        mController = new MediaController(
                getApplicationContext(), mSession.getSessionToken());

        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                // Only resumes a player that exists and is paused. Before the first playSound the
                // player is null, so a Play tapped in the notification does nothing.
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    mFacade.setIsPlaying(true);
                    mFacade.setIsFinish(false);
                    EventBus.getDefault().post(new ActionEvent(Constants.IS_START_PLAYING_IN_LOCK_SCREEN));
                    mIsPlayed = false;
                    mIsStop = false;
                    play();
                    buildNotification(generateAction(android.R.drawable.ic_media_pause,
                            "Pause", ACTION_PAUSE));
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                // stop() rewinds to 0, so a later Play restarts the track from the beginning.
                // mIsStop then keeps focus changes from restarting it, and the persisted finished
                // flag is set.
                stop();
                mIsStop = true;
                mFacade.setIsFinish(true);
                buildNotification(generateAction(android.R.drawable.ic_media_play,
                        "Play", ACTION_PLAY));
                EventBus.getDefault().post(new ActionEvent(Constants.IS_STOP_PLAYING_IN_LOCK_SCREEN));
            }

            @Override
            public void onStop() {
                super.onStop();
                // Leads to onDestroy, where the player, timer and session are released.
                stopMediaPlayer();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(Rating rating) {
                super.onSetRating(rating);
            }
        });
    }

    /**
     * Removes the notification and then asks the system to stop this service.
     */
    private void stopMediaPlayer() {
        ((NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_ID);
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        stopService(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mSession.release();
        return super.onUnbind(intent);
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, so start can follow directly.
     * The completion and error listeners route back into this service.
     */
    private void playSound() throws IOException {
        Log.i("display", "sound playing: ");
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.dua_final_music_version2);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.start();
    }

    /**
     * Cancels any earlier timer so at most one ticks. It counts down the full track length, which
     * matches the position because stop() rewinds to 0 before every resume.
     */
    private void startCountDownTimer() {
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        mCountDownTimer = new CountDownTimer(mMediaPlayer.getDuration(), 1000) {
            @Override
            public void onTick(long l) {
                // Worked example: for a 185000 ms track with 65000 ms left, elapsed = 185 - 65 =
                // 120 s, formatted as "2:00" (minutes wrap at 60). The event also carries 185 as
                // the duration in seconds.
                long elapsed = mMediaPlayer.getDuration() / 1000 - TimeUnit.MILLISECONDS.toSeconds(l);
                String time = String.format(Locale.getDefault(), "%01d:%02d" ,
                        elapsed / 60 % 60, elapsed % 60);
                EventBus.getDefault().post(new ActionEvent(Constants.MEDIA_PLAYER_TIMER, time,
                        mMediaPlayer.getDuration() / 1000));
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Runs startPlaying 100 ms later on the looper of the thread that calls this method.
     */
    private void playWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startPlaying();
            }
        }, 100);
    }

    /**
     * Requests audio focus before starting, so other players are asked to yield first.
     */
    private void play() {
        setAudioFocus();
        startPlaying();
    }

    private void startPlaying() {
        // isAppFree returns -1, 0 or 1, and only 1 (more elapsed days than the free period) ends
        // the trial. Every day up to and including the last free day still counts as free.
        int value = mFacade.isAppFree();

        if (value >= 0 && value != 0)
            mIsAppFree = false;
        else
            mIsAppFree = true;
        // Playback proceeds only with a stored purchase token or an unexpired trial. Otherwise the
        // call does nothing and no event reports the refusal.
        if (mFacade.isAppPurchasedToken() != null || mIsAppFree) {
            mFacade.setIsPlaying(true);
            // A null player means the first play or a play after onDestroy. Otherwise the paused,
            // rewound player is reused.
            if (mMediaPlayer == null) {
                try {
                    mIsFirstTime = true;
                    playSound();
                    buildNotification(generateAction(android.R.drawable.ic_media_pause,
                            "Pause", ACTION_PAUSE));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mMediaPlayer.start();
            }
            startCountDownTimer();
        }
    }

    /**
     * Keeps the player allocated for reuse: pause plus seekTo(0) acts as a stop that preserves the
     * prepared state.
     */
    private void stop() {
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        mFacade.setIsPlaying(false);
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
        }
    }

    /**
     * Scans the running tasks and moves to the front each task whose base activity's short
     * component string contains the app's package. A Bluetooth connection uses this to bring the
     * app's screen up.
     */
    private void moveToFront() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> recentTasks = activityManager
                .getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < recentTasks.size(); i++) {
            if (recentTasks.get(i).baseActivity.toShortString()
                    .contains("com.welbelia.traveldua")) {
                activityManager.moveTaskToFront(recentTasks.get(i).id,
                        ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    //Audio Focus--------------------------------------------------------
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus events are ignored after an explicit stop, so another app releasing focus cannot
        // restart audio the user halted.
        if (!mIsStop) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking and gain both resume playback, but only if the track has not completed,
                // so a finished track is not replayed on a later gain.
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if (!mIsPlayed) {
                        buildNotification(generateAction(android.R.drawable.ic_media_pause,
                                "Pause", ACTION_PAUSE));
                        play();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    buildNotification(generateAction(android.R.drawable.ic_media_play,
                            "Play", ACTION_PLAY));
                    // Lost focus, so we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    stop();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Leaves the player allocated and rewound. mIsPlayed blocks replays on focus gain, and
        // clearing mIsStop keeps focus handling active for the next play event.
        cancelNotification();
        mFacade.setIsFinish(true);
        EventBus.getDefault().post(new ActionEvent(Constants.FINISH_PLAYING));
        stop();
        mIsPlayed = true;
        mIsStop = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        cancelNotification();
        mIsHasDevice = false;
        stop();
        stopMediaPlayer();
        onDestroy();
    }

    public boolean foregrounded() {

        // getMyMemoryState fills in this process's importance; foreground or visible both count as
        // foregrounded.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.d("MainActivityError", "WHAT: " + what + " EXTRA: " + extra);
        // Returning false makes MediaPlayer call onCompletion next, so an error ends playback the
        // same way a normal finish does.
        return false;
    }
}

/*
 * Robolectric tests that launch MainActivity and start MediaPlayerService from the intent the
 * activity sent. They check playback through three views at once: the shadow MediaPlayer's state,
 * the facade's isPlaying flag and the notification's action. setUp fakes every media source as
 * 5000 ms long, captures the player the service creates, and records the result code of every
 * ActionEvent on the bus. Each test must call launch, because tearDown destroys the activity and
 * service that launch stores.
 */
package com.welbelia.traveldua;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welbelia.traveldua.billing.BillingManager;
import com.welbelia.traveldua.event.ActionEvent;
import com.welbelia.traveldua.facade.SystemFacade;
import com.welbelia.traveldua.services.MediaPlayerService;
import com.welbelia.traveldua.util.Constants;
import com.welbelia.traveldua.util.DateUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemFacade facade = new SystemFacade(app);
    private final List<Integer> events = new ArrayList<>();
    private ActivityController<MainActivity> activity;
    private ServiceController<MediaPlayerService> service;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and then a preparation delay, so every source is a 5-second
        // clip that prepares at once; the 2- and 6-second idles below are measured against it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // player stays null until the service creates one, and the purchase test relies on that.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        activity.destroy();
        service.destroy();
    }

    @Subscribe
    public void onEvent(ActionEvent event) {
        // Collects codes from every poster on the bus, so a test can look for FINISH_PLAYING.
        events.add(event.resultCode);
    }

    /** Launches the app as Android does, and creates the service from the intent that it sent. */
    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1);
        return activity.get();
    }

    private String startDate() {
        return app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(Constants.IS_START_DATE, null);
    }

    private String notificationAction() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MediaPlayerService.NOTIFICATION_ID);
        // If no notification is posted under NOTIFICATION_ID, this returns null, which the
        // audio-focus test expects after the clip ends.
        if (notification == null)
            return null;
        assertEquals(1, notification.actions.length);
        return notification.actions[0].title.toString();
    }

    private void assertPlaying(boolean playing) {
        // A stopped player is expected in PAUSED state, with the notification then offering
        // "Play".
        assertEquals(playing ? State.STARTED : State.PAUSED, shadowOf(player).getState());
        assertEquals(playing, facade.getIsPlaying());
        assertEquals(playing ? "Pause" : "Play", notificationAction());
    }

    @Test
    public void launchSavesTheStartDateOnceAndStartsTheService() {
        launch();
        assertEquals(DateUtil.getDate(), startDate());
        // Both are destroyed here so the second launch starts fresh; tearDown then destroys the
        // second pair.
        activity.destroy();
        service.destroy();
        // A stored date must survive a relaunch unchanged.
        facade.saveAppStartDate("2026-01-01");
        launch();
        assertEquals("2026-01-01", startDate());
    }

    @Test
    public void playShowsTheTimeAndStopRewinds() {
        MainActivity main = launch();
        main.findViewById(R.id.play).performClick();
        assertPlaying(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The timer event must reach the activity's onEvent within the two idled seconds and be
        // shown in minute:second form.
        assertEquals("0:02", ((TextView) main.findViewById(R.id.time)).getText().toString());
        main.findViewById(R.id.stop).performClick();
        assertPlaying(false);
        // Runs pending main-looper work before checking that stop rewound the player to position
        // 0.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void audioFocusStopsAndResumesUntilTheEnd() {
        launch().findViewById(R.id.play).performClick();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPlaying(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(true);
        // Six seconds passes the end of the 5000 ms clip. The notification is then removed,
        // FINISH_PLAYING is posted, the isPlaying flag is cleared and getStatus reads true.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(notificationAction());
        assertTrue(events.contains(Constants.FINISH_PLAYING));
        assertTrue(facade.getStatus());
        assertFalse(facade.getIsPlaying());
    }

    @Test
    public void removingTheTaskReleasesThePlayerAndTheAudioFocus() {
        launch().findViewById(R.id.play).performClick();
        // A null intent is passed. The test expects the player to be released (END) and the
        // service itself to be handed back as the abandoned audio-focus listener.
        service.get().onTaskRemoved(null);
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(service.get(), shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }

    @Test
    public void bluetoothConnectingPlaysAndDisconnectingStops() {
        launch();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // Broadcasts are delivered on the main looper, so it must idle before the state is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertPlaying(true);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(getMainLooper()).idle();
        assertPlaying(false);
    }

    private static List<Purchase> purchase(int purchaseState) throws JSONException {
        // The empty second argument is passed as the signature, and "acknowledged":true keeps
        // onPurchasesUpdated from sending an acknowledgement.
        return Collections.singletonList(new Purchase(
                "{\"purchaseToken\":\"token\",\"purchaseState\":" + purchaseState + ",\"acknowledged\":true}", ""));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Test
    public void afterTheFreeDaysOnlyAPurchaseUnlocksPlay() throws JSONException {
        // Eight days back is where SystemFacadeTest shows isAppFree turning positive; at 7 days it
        // is not.
        facade.saveAppStartDate(LocalDate.now().minusDays(8).toString());
        MainActivity main = launch();
        View play = main.findViewById(R.id.play);
        play.performClick();
        shadowOf(getMainLooper()).idle();
        // With no token stored, the click opens the purchase flow instead, so no player is ever
        // created.
        assertNull(player);
        BillingManager billing = main.getBillingManager();
        // An ERROR result and then a state-4 purchase must both leave the token unset; only the OK
        // result with state 0 stores "token".
        billing.onPurchasesUpdated(result(BillingResponseCode.ERROR), purchase(0));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(4));
        assertNull(facade.isAppPurchasedToken());
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(0));
        assertEquals("token", facade.isAppPurchasedToken());
        play.performClick();
        assertPlaying(true);
    }
}

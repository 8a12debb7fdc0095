package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The player and its service, from a part streamed off the catalogue. */
@RunWith(CTMTestRunner.class)
public class PlayerTest {

    private static final String KEY = "CTMEpisodeIndexFor_ep103-1.wav";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pref", Context.MODE_PRIVATE);

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (CTMPlayService.BROADCAST_FROM_CTMPLAYSERVICE.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra("status"));
            }
        }
        return statuses;
    }

    /** The player's media controller, in the window that it shows itself in. */
    private static MediaController controller(Activity activity) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = new ArrayList<>(windows.getViews());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof MediaController) {
                return (MediaController) views.get(i);
            }
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        throw new AssertionError("no media controller shown");
    }

    private static void key(MediaController controller, int keyCode) {
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void streamedPartPlaysPausesSkipsAndEnds() {
        prefs.edit().putInt(KEY, 30000).commit();
        MainActivity activity = Host.start();
        AudioTest.choosePart(AudioTest.openOnlineTab(activity), 1, "stream");
        CTMAudioPlayer player = (CTMAudioPlayer) Host.page(activity);
        assertEquals("Show 103 - Guest Hour", ((TextView) player.getView().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Part 1", ((TextView) player.getView().findViewById(R.id.part_text)).getText().toString());

        Host.runStartedService();
        CTMPlayService service = Host.service;
        assertEquals(List.of("STARTED", "COMPLETE"), statuses().subList(0, 2));
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 30000 && service.getCurrentPosition() < 31000);
        assertEquals("http://media.audio-host.example/audio/ep103-1.wav", prefs.getString("loaded_url", ""));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Show 103  Part: 1", notification.extras.getString(Notification.EXTRA_TEXT));

        playFor(5000);
        service.pause();
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 35000);
        assertEquals(paused, prefs.getInt(KEY, -1));
        service.onStartCommand(new Intent().putExtra("loadThisURL", prefs.getString("loaded_url", "")), 0, 2);
        assertEquals("ALREADYPLAYING", statuses().get(statuses().size() - 1));

        MediaController controller = controller(activity);
        key(controller, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        playFor(0);
        assertEquals(paused + 1000, service.getCurrentPosition());
        key(controller, KeyEvent.KEYCODE_MEDIA_REWIND);
        playFor(0);
        key(controller, KeyEvent.KEYCODE_MEDIA_REWIND);
        playFor(0);
        assertEquals(paused - 1000, service.getCurrentPosition());
        key(controller, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        int position = service.getCurrentPosition();
        int[] headsetKeys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY};
        for (int i = 0; i < headsetKeys.length; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, headsetKeys[i])));
            playFor(0);
            assertEquals(i % 2 == 0 ? ShadowMediaPlayer.State.PAUSED : ShadowMediaPlayer.State.STARTED,
                    shadowOf(service.mediaPlayer).getState());
            assertEquals(position, service.getCurrentPosition());
        }
        key(controller, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());

        key(controller, KeyEvent.KEYCODE_MEDIA_PLAY);
        playFor(Host.DURATION);
        assertEquals("ENDED", statuses().get(statuses().size() - 1));
        assertEquals(0, prefs.getInt(KEY, -1));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity reopened = Host.start(tap);
        Host.idle();
        assertTrue(Host.page(reopened) instanceof CTMAudioPlayer);
        Host.open(reopened, 1);
        Host.controller.pause().resume();
        Host.idle();
        assertTrue(Host.page(reopened) instanceof NewsFiles);
    }

    @Test
    public void eachFileStartsAtItsOwnPositionAndTheServiceReleasesThePlayer() {
        prefs.edit().putInt(KEY, 30000).commit();
        Host.start();
        Host.play("http://media.audio-host.example/audio/ep103-1.wav");
        CTMPlayService service = Host.service;
        assertEquals(30000, service.getCurrentPosition());
        String secure = "https://media.audio-host.example/audio/ep103-2.wav";
        service.onStartCommand(new Intent().putExtra("loadThisURL", secure), 0, 2);
        Host.idle();
        assertEquals(DataSource.toDataSource(secure), shadowOf(service.mediaPlayer).getDataSource());
        assertEquals(0, service.getCurrentPosition());

        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.mediaPlayer).getState());
    }
}

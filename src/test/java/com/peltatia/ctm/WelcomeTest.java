package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The welcome page, against the stand-in's counts (23 news, 3 audio titles, 3 videos). */
@RunWith(CTMTestRunner.class)
public class WelcomeTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("pref", Context.MODE_PRIVATE);

    private CTMWelcome startWithStoredCounts(int news, int audio, int video) {
        prefs.edit().putInt("CTM_NewsCount", news).putInt("CTM_AudioCount", audio).putInt("CTM_VideoCount", video).commit();
        final CTMWelcome welcome = (CTMWelcome) Host.page(Host.start());
        Host.waitUntil(() -> welcome.newsButtonText.getVisibility() == View.VISIBLE);
        return welcome;
    }

    @Test
    public void badgesShowWhatIsNewSinceTheStoredCounts() {
        CTMWelcome welcome = startWithStoredCounts(20, 3, 1);
        assertEquals("3", welcome.newsButtonText.getText().toString());
        assertEquals(View.GONE, welcome.audioButtonText.getVisibility());
        assertEquals("2", welcome.videoButtonText.getText().toString());
        assertFalse(prefs.getBoolean("CTM_ForceAudioRefreshFromHost", true));
        assertEquals("http://radioshow.example/ctm_mobile_app_welcomepage_android.php?clearcache=yesf",
                shadowOf(welcome.myWebView).getLastLoadedUrl());

        welcome = startWithStoredCounts(20, 1, 5);
        assertEquals("2", welcome.audioButtonText.getText().toString());
        assertEquals(View.GONE, welcome.videoButtonText.getVisibility());
        assertTrue(prefs.getBoolean("CTM_ForceAudioRefreshFromHost", false));
    }

    @Test
    public void buttonsOpenNewsAudioAndVideos() {
        MainActivity activity = Host.start();
        CTMWelcome welcome = (CTMWelcome) Host.page(activity);
        welcome.newsButton.performClick();
        Host.idle();
        assertTrue(Host.page(activity) instanceof NewsFiles);
        Host.open(activity, 0);
        welcome.audioButton.performClick();
        Host.idle();
        assertTrue(Host.page(activity) instanceof AudioFiles);
        Host.open(activity, 0);
        welcome.videoButton.performClick();
        Host.idle();
        assertTrue(Host.page(activity) instanceof VideoFiles);
        assertEquals("Videos", activity.getActionBar().getTitle());
    }
}

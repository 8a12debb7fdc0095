package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The members' video list. */
@RunWith(CTMTestRunner.class)
public class VideoTest {

    @Test
    public void loggedOutMembersAreAskedToSubscribe() {
        Host.open(Host.start(), 3);
        assertEquals("Member Subscription Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void membersSeeVideosAndATapOpensTheViewer() {
        MainActivity activity = Host.start();
        Host.login(activity, true);
        final VideoFiles videos = (VideoFiles) Host.open(activity, 3);
        Host.waitUntil(() -> videos.getListAdapter().getCount() == 3);
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getInt("CTM_VideoCount", 0));

        Host.play("ep101.wav");
        assertTrue(Host.service.isPlaying());
        ListView list = videos.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://showsite.example/ctm_mobile_app_vimeo_viewer3.php?a=ed&video=5550102", viewer.getDataString());
        assertFalse(Host.service.isPlaying());
    }

    @Test
    public void aFailedListThatComesBackAfterLeavingIsDropped() throws Exception {
        MainActivity activity = Host.start();
        Host.login(activity, true);
        StandInServer.stop();
        try {
            Host.leaveBeforeTheReply(activity, 3);
            assertTrue(Host.page(activity) instanceof ContactUs);
        } finally {
            StandInServer.start();
        }
    }
}

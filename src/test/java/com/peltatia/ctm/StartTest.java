package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start and the drawer. */
@RunWith(CTMTestRunner.class)
public class StartTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("pref", Context.MODE_PRIVATE);

    @Test
    public void opensOnWelcomePageWithDrawerItems() {
        MainActivity activity = Host.start();
        assertTrue(Host.page(activity) instanceof CTMWelcome);
        assertEquals("CTM Welcome", activity.getActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        assertEquals(10, drawer.getAdapter().getCount());
        assertEquals("Bluetooth", drawer.getAdapter().getItem(9));
    }

    @Test
    public void loginOlderThanAWeekIsNoLongerValid() {
        long day = 24 * 60 * 60 * 1000L;
        prefs.edit().putBoolean("CTM_ValidUser", true).putLong("CTM_LastOn_Time", System.currentTimeMillis() - 6 * day).commit();
        Host.start();
        assertTrue(prefs.getBoolean("CTM_ValidUser", false));

        prefs.edit().putLong("CTM_LastOn_Time", System.currentTimeMillis() - 8 * day).commit();
        Host.start();
        assertFalse(prefs.getBoolean("CTM_ValidUser", true));
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        MainActivity activity = Host.start();
        Class<?>[] pages = {CTMWelcome.class, NewsFiles.class, AudioFiles.class, VideoFiles.class, StoreView.class,
                ContactUs.class, PrivacyPolicy.class, LoginLogout.class, null, CTMBlueTooth.class};
        String[] titles = {"CTM Welcome", "News", "Audio", "Videos", "Store", "Contact Us", "Privacy Policy",
                "Login/Logout", null, "Bluetooth"};
        for (int i : new int[] {1, 2, 3, 4, 5, 6, 7, 9, 0}) {
            assertEquals(pages[i], Host.open(activity, i).getClass());
            assertEquals(titles[i], activity.getActionBar().getTitle());
        }
        Host.open(activity, 8);
        assertEquals(CTMPreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeOpensFromTheDrawerAfterTheActivityIsRecreated() {
        Host.start();
        MainActivity activity = Host.controller.recreate().get();
        assertTrue(Host.open(activity, 0) instanceof CTMWelcome);
    }

    @Test
    public void backTwiceLeavesTheApp() {
        MainActivity activity = Host.start();
        activity.onBackPressed();
        assertEquals("Please press again to exit CTM.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingAndClosingTheDrawerIsBroadcast() {
        MainActivity activity = Host.start();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        View drawer = activity.findViewById(R.id.drawerList);
        drawerLayout.openDrawer(drawer, false);
        drawerLayout.closeDrawer(drawer, false);
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MainActivity.MENU_STATE_CHANGE.equals(intent.getAction())) {
                states.add(intent.getStringExtra("state"));
            }
        }
        assertEquals(List.of("OPENED", "CLOSED"), states);
    }
}

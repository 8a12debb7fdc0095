package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** The preferences screen, opened from the drawer. */
@RunWith(CTMTestRunner.class)
public class PreferencesTest {

    private static PreferenceFragment openPreferences(MainActivity activity) {
        Host.open(activity, 8);
        Intent started = shadowOf(activity).getNextStartedActivity();
        CTMPreferencesActivity preferences = Robolectric.buildActivity(CTMPreferencesActivity.class, started).setup().get();
        return (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String summary(PreferenceFragment fragment, String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    @Test
    public void showsVersionBuildNetworkAndFreeSpace() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"HomeNet\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Host.network(ConnectivityManager.TYPE_WIFI);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1048576, 262144, 262144);

        PreferenceFragment fragment = openPreferences(Host.start());
        assertEquals("1.7", summary(fragment, "version"));
        assertEquals("17", summary(fragment, "build"));
        assertEquals("HomeNet", summary(fragment, "networkstatus"));
        assertEquals("1.00 GB (of 4.00 GB Total)", summary(fragment, "freespace"));

        Host.network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("Cellular Connection", summary(openPreferences(Host.start()), "networkstatus"));
    }

    @Test
    public void chosenSkipAmountSetsHowFarThePlayerSkips() {
        MainActivity activity = Host.start();
        ((ListPreference) openPreferences(activity).findPreference("ctm_skip_amount")).setValue("5");
        Host.open(activity, 2);

        Host.play("ep101.wav");
        CTMPlayService service = Host.service;
        service.seekTo(20000);
        Host.idle();
        service.skipAhead();
        Host.idle();
        assertEquals(25000, service.getCurrentPosition());
        service.skipBack();
        Host.idle();
        service.skipBack();
        Host.idle();
        assertEquals(15000, service.getCurrentPosition());
    }
}

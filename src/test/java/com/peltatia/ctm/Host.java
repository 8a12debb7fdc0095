package com.peltatia.ctm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part of the tests: starts the app, taps the drawer, sets up the device. */
final class Host {

    static CTMPlayService service;

    private Host() {
    }

    /** Starts the app, with the real CTMPlayService behind its bindService calls. */
    static MainActivity start() {
        return start(new Intent());
    }

    static MainActivity start(Intent intent) {
        service = Robolectric.buildService(CTMPlayService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CTMPlayService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps drawer item {@code position} and lets the page come up. */
    static Fragment open(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        drawer.performItemClick(null, position, position);
        idle();
        return page(activity);
    }

    static Fragment page(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.mainContent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Lets real background work (threads, AsyncTasks, the stand-in) come back to the main looper. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

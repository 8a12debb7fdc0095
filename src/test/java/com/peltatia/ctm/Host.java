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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The host's part of the tests: starts the app, taps the drawer, sets up the device. */
final class Host {

    static final String MEMBER = "member@radioshow.example";
    static final String PASSWORD = "s3cret &+pass";
    /** The length of every media file, as the device stand-in reports it. */
    static final int DURATION = 60000;
    static CTMPlayService service;
    /** The lifecycle of the activity that start() last started. */
    static ActivityController<MainActivity> controller;

    private Host() {
    }

    /** Starts the app, with the real CTMPlayService behind its bindService calls. */
    static MainActivity start() {
        return start(new Intent());
    }

    static MainActivity start(Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = Robolectric.buildService(CTMPlayService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CTMPlayService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Taps drawer item {@code position} and lets the page come up. */
    static Fragment open(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        drawer.performItemClick(null, position, position);
        idle();
        return page(activity);
    }

    /** Opens page {@code position}, then Contact Us, and only then lets the page's AsyncTask reply. */
    static void leaveBeforeTheReply(MainActivity activity, int position) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open(activity, position);
        open(activity, 5);
        held.forEach(Runnable::run);
        ShadowPausedAsyncTask.reset();
        idle();
    }

    /** Logs in through the Login page, with an account that this call adds to the sign-in stand-in. */
    static LoginLogout login(MainActivity activity, boolean keepLoggedIn) {
        StandInServer.addAccount(MEMBER, PASSWORD);
        LoginLogout page = (LoginLogout) open(activity, 7);
        if (page.keepLoggedInCheckbox.isChecked() != keepLoggedIn) {
            page.keepLoggedInCheckbox.performClick();
        }
        page.usernameText.setText(MEMBER);
        page.passwordText.setText(PASSWORD);
        page.loginButton.performClick();
        waitUntil(() -> "You are now logged in".equals(ShadowToast.getTextOfLatestToast()));
        return page;
    }

    /** Has the play service play {@code url} from its stored position, as the player asks it to. */
    static void play(String url) {
        service.onStartCommand(new Intent().putExtra("loadThisURL", url), 0, 1);
        idle();
        service.startCTMPlayer();
    }

    /**
     * Hands the intents that the app passed to startService on to the play service. Robolectric
     * lists bindService's intents there too; those carry no extras and are not started.
     */
    static void runStartedService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getExtras() != null) {
                service.onStartCommand(intent, 0, 1);
                idle();
            }
        }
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

/*
 * Robolectric tests of AudioFiles, drawer item 2: logged-out users are held on the local tab,
 * members browse, search and refresh the online catalogue, the cached catalogue survives a lowered
 * database version, and a downloaded part is listed, played and deleted. The static helpers drive
 * the page as a user would and settle the main looper after each step through Host.idle or
 * Host.waitUntil. openOnlineTab must come first on the online tab, since it logs in and waits for
 * the three-show catalogue before any row, part button or menu is used.
 */
package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The online catalogue, downloads and the local tab, whose parts play. */
@RunWith(CTMTestRunner.class)
public class AudioTest {

    /**
     * Used to reach the app's database path and files directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    static AudioFiles openOnlineTab(MainActivity activity) {
        // Logs in first, because the online tab turns logged-out users back to the local tab.
        Host.login(activity, true);
        final AudioFiles audio = (AudioFiles) Host.open(activity, 2);
        audio.getView().findViewById(R.id.onlineFilesRadioButton).performClick();
        // Waits for all three catalogue rows and for the progress dialog to close; the && only
        // checks the dialog once the count is 3.
        Host.waitUntil(() -> audio.getListAdapter().getCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        return audio;
    }

    /** The row on screen at {@code position}. */
    static View row(AudioFiles audio, int position) {
        Host.idle();
        // getChildAt counts from the first visible row, so position matches the list position only
        // while the list is scrolled to its top.
        return audio.getListView().getChildAt(position);
    }

    /** Taps a list row, as a finger would. */
    static void tap(AudioFiles audio, int position) {
        // Passes the position as the item id as well.
        audio.getListView().performItemClick(row(audio, position), position, position);
        Host.idle();
    }

    /** Expands the first row (Show 103: parts A, 1, 2), taps one of its part buttons and picks a menu item. */
    static void choosePart(AudioFiles audio, int part, String action) {
        tap(audio, 0);
        // Assumes the part button ids follow one another, so part 1 gives pb1 and part 0 gives
        // pb0, the full episode.
        row(audio, 0).findViewById(R.id.pb0 + part).performClick();
        chooseMenuItem(action);
    }

    /** The items of the context menu that is showing. */
    static List<String> menuItems() {
        // The part menu is an AlertDialog with a list, so its labels are read from the dialog's
        // adapter.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    static void chooseMenuItem(String action) {
        List<String> items = menuItems();
        // On failure the message shows the labels that were offered.
        assertTrue(items.toString(), items.contains(action));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(action));
        Host.idle();
    }

    @Test
    public void loggedOutMembersStayOnTheLocalTab() {
        AudioFiles audio = (AudioFiles) Host.open(Host.start(), 2);
        audio.getView().findViewById(R.id.onlineFilesRadioButton).performClick();
        assertEquals("Member Subscription Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(((RadioButton) audio.getView().findViewById(R.id.localFilesRadioButton)).isChecked());
    }

    @Test
    public void membersBrowseTheCatalogue() {
        AudioFiles audio = openOnlineTab(Host.start());
        // Paused twice without being stopped, as under a partly covering window.
        Host.controller.pause().resume().pause().resume();
        // The first row still holds the catalogue after the pause and resume calls.
        assertEquals("Show 103 - Guest Hour", ((TextView) row(audio, 0).findViewById(R.id.rowTitle)).getText().toString());
        // The catalogue is also written to the database: three rows, plus a server URL map keyed
        // by media1.
        CTMAudioDataDatabaseHandler db = new CTMAudioDataDatabaseHandler(app);
        assertEquals(3, db.getAllAudioDataObjectsFromDB().size());
        assertEquals("http://media.audio-host.example/audio/", db.getServerURLFromDB().get("media1"));
        db.close();

        SearchView search = (SearchView) audio.getView().findViewById(R.id.searchView);
        // The query filters by title and by date text: guest matches one title, the date fragment
        // matches only Show 101, and sh matches all three.
        search.setQuery("guest", false);
        assertEquals(1, audio.getListAdapter().getCount());
        search.setQuery("nov 28", false);
        assertEquals(1, audio.getListAdapter().getCount());
        assertEquals("Show 101 - Year in Review", ((TextView) row(audio, 0).findViewById(R.id.rowTitle)).getText().toString());
        search.setQuery("sh", false);
        assertEquals(3, audio.getListAdapter().getCount());
        // Refresh empties the list at once and reloads it in the background.
        audio.onRefresh();
        assertEquals(0, audio.getListAdapter().getCount());
        Host.waitUntil(() -> audio.getListAdapter().getCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());

        // Tapping a row expands it; Show 103 has parts A, 1 and 2, so pb0 to pb2 are shown and pb3
        // is gone, while other rows stay collapsed.
        tap(audio, 0);
        View expanded = row(audio, 0);
        assertEquals("Full\nEp.", ((Button) expanded.findViewById(R.id.pb0)).getText().toString());
        assertEquals("Part\n2", ((Button) expanded.findViewById(R.id.pb2)).getText().toString());
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.pb2).getVisibility());
        assertEquals(View.GONE, expanded.findViewById(R.id.pb3).getVisibility());
        assertEquals(View.GONE, row(audio, 1).findViewById(R.id.pb0).getVisibility());
        expanded.findViewById(R.id.pb1).performClick();
        // Online parts offer stream, download and cancel.
        assertEquals(List.of("stream", "download", "cancel"), menuItems());
    }

    @Test
    public void catalogueCachedByAnEarlierVersionIsReadBack() {
        MainActivity activity = Host.start();
        openOnlineTab(activity);
        // Lowers the stored schema version to 11, so the next open of the database sees a version
        // change.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("CTM").getPath(), null, 0);
        old.setVersion(11);
        old.close();
        // Leaving for page 1 and coming back builds a new AudioFiles, which must read the
        // catalogue back.
        Host.open(activity, 1);
        AudioFiles audio = (AudioFiles) Host.open(activity, 2);
        assertEquals(3, audio.getListAdapter().getCount());
    }

    @Test
    public void downloadedPartsAreListedPlayedAndDeleted() throws Exception {
        MainActivity activity = Host.start();
        // A file in the files directory that belongs to no part is gone once the online tab has
        // loaded.
        File stray = new File(app.getFilesDir(), "stray.txt");
        new FileOutputStream(stray).close();
        AudioFiles audio = openOnlineTab(activity);
        assertFalse(stray.exists());

        choosePart(audio, 1, "download");
        Host.waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        File part = new File(app.getFilesDir(), "ep103-1.wav");
        // The downloaded part is stored under its episode and part name with the full 1144 bytes.
        assertEquals(1144, part.length());

        audio.getView().findViewById(R.id.localFilesRadioButton).performClick();
        assertEquals(1, audio.getListAdapter().getCount());
        assertEquals("Show 103 - Guest Hour", ((TextView) row(audio, 0).findViewById(R.id.rowTitle)).getText().toString());
        // The local subtitle joins the part label and the date.
        assertEquals("Part 1 Dec 12, 2026", ((TextView) row(audio, 0).findViewById(R.id.rowSubTitle)).getText().toString());

        tap(audio, 0);
        chooseMenuItem("play");
        assertTrue(Host.page(activity) instanceof CTMAudioPlayer);
        // Hands the player's start intent to the service, which then plays the part.
        Host.runStartedService();
        assertTrue(Host.service.isPlaying());
        activity.getFragmentManager().popBackStack();
        Host.idle();

        tap(audio, 0);
        chooseMenuItem("delete");
        // The delete confirmation sits on the dialog's negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(part.exists());
        assertEquals(0, audio.getListAdapter().getCount());
    }
}

/*
 * Tests of the CTMBlueTooth page, drawer item 9, against Robolectric's adapter: the status line
 * and button text follow the adapter, the button switches it, and each state change gives one
 * toast while the page is open and none after leaving it. The tests send ACTION_STATE_CHANGED
 * themselves through adapterState and check the page only after that broadcast.
 */
package com.peltatia.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth page follows the adapter and switches it. */
@RunWith(CTMTestRunner.class)
public class BluetoothTest {

    /**
     * Robolectric's shadowed default adapter, so setEnabled, setAddress and setName set what the
     * page reads.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** The system's broadcast that the adapter is now in {@code state}. */
    private static void adapterState(MainActivity activity, int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Host.idle();
    }

    @Test
    public void statusFollowsTheAdapterAndButtonSwitchesIt() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:11:22:AA:BB:CC");
        adapter.setName("CTM Phone");
        MainActivity activity = Host.start();
        CTMBlueTooth page = (CTMBlueTooth) Host.open(activity, 9);
        TextView status = (TextView) page.getView().findViewById(R.id.bt_statusText);
        Button button = (Button) page.getView().findViewById(R.id.bt_on_button);
        String on = "BlueTooth is on [CTM Phone : 00:11:22:AA:BB:CC]";
        assertEquals(on, status.getText().toString());

        // While on, the button turns the adapter off directly.
        button.performClick();
        assertFalse(adapter.isEnabled());
        adapterState(activity, BluetoothAdapter.STATE_OFF);
        assertEquals("Turn ON", button.getText().toString());
        assertEquals("Bluetooth is not enabled", status.getText().toString());

        button.performClick();
        // While off, the button asks the system to enable it instead, so the test enables the
        // adapter itself and sends STATE_ON.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        adapterState(activity, BluetoothAdapter.STATE_ON);
        assertEquals("Turn OFF", button.getText().toString());
        assertEquals(on, status.getText().toString());
    }

    @Test
    public void eachStateChangeToastsOnceAndNoneAfterLeaving() {
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = Host.start();
        Host.open(activity, 9);
        Host.open(activity, 0);
        Host.open(activity, 9);
        int toasts = ShadowToast.shownToastCount();
        adapterState(activity, BluetoothAdapter.STATE_OFF);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        Host.open(activity, 1);
        adapterState(activity, BluetoothAdapter.STATE_ON);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void disabledAdapterIsShownAsNotEnabled() {
        shadowOf(adapter).setEnabled(false);
        CTMBlueTooth page = (CTMBlueTooth) Host.open(Host.start(), 9);
        // The text shown when the page opens with the adapter already off differs from the one set
        // after an off broadcast.
        assertEquals("BlueTooth Not Enabled!!!!",
                ((TextView) page.getView().findViewById(R.id.bt_statusText)).getText().toString());
    }
}
